// Stand-in for the host platform: resolves a field's desensitization strategy through the extensions.
package kd.bos.privacy.desen;

public interface IPrivacyDesenPluginProxy {
    DesenStrategy getDesenStrategy(DesenContextArgs args);
}
