// Stand-in for the host platform: IPrivacyDesenPluginProxy.
package kd.bos.privacy.desen;

public interface IPrivacyDesenPluginProxy {
}
