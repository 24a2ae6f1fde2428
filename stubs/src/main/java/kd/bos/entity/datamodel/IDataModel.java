// Stand-in for the host platform: IDataModel.
package kd.bos.entity.datamodel;

public interface IDataModel {
}
