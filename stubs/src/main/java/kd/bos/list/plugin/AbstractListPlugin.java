// Stand-in for the host platform: AbstractListPlugin.
package kd.bos.list.plugin;

public class AbstractListPlugin {
}
