// Stand-in for the host platform: FormShowParameter.
package kd.bos.form;

public class FormShowParameter {
}
