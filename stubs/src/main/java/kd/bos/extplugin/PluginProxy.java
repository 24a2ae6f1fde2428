// Stand-in for the host platform: PluginProxy.
package kd.bos.extplugin;

public class PluginProxy {
}
