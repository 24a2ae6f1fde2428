// Stand-in for the host platform: AbstractOperate.
package kd.bos.form.operate;

public class AbstractOperate {
}
