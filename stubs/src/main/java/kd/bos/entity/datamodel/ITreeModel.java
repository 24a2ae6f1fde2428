// Stand-in for the host platform: ITreeModel.
package kd.bos.entity.datamodel;

public interface ITreeModel {
}
