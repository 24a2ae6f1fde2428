// Stand-in for the host platform: the message center.
package kd.bos.workflow.message.api;

import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageCenterService {
    void batchSendMessages(List<MessageInfo> messages);
}
