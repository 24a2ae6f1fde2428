// Stand-in for the host platform: ILocaleString.
package kd.bos.dataentity.entity;

public interface ILocaleString {
}
