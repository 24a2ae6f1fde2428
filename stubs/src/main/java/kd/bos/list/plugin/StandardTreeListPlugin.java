// Stand-in for the host platform: StandardTreeListPlugin.
package kd.bos.list.plugin;

public class StandardTreeListPlugin {
}
