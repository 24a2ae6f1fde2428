// Stand-in for the host platform: AbstractTreeListPlugin.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin {
}
