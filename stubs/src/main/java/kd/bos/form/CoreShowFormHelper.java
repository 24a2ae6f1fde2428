// Stand-in for the host platform: CoreShowFormHelper.
package kd.bos.form;

public class CoreShowFormHelper {
}
