// Stand-in for the host platform: MessageInfo.
package kd.bos.workflow.engine.msg.info;

public class MessageInfo {
}
