// Stand-in for the host platform: IDataEntityProperty.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
