// Stand-in for the host platform: OperateErrorInfo.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
}
