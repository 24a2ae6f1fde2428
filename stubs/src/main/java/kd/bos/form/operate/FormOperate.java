// Stand-in for the host platform: FormOperate.
package kd.bos.form.operate;

public class FormOperate {
}
