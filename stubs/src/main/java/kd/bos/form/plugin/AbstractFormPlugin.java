// Stand-in for the host platform: AbstractFormPlugin.
package kd.bos.form.plugin;

public class AbstractFormPlugin {
}
