// Stand-in for the host platform: IDesenPlugin.
package kd.bos.privacy.desen;

public interface IDesenPlugin {
}
