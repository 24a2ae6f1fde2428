// Stand-in for the host platform: FormConfig.
package kd.bos.form;

public class FormConfig {
}
