// Stand-in for the host platform: IMessageCenterService.
package kd.bos.workflow.message.api;

public interface IMessageCenterService {
}
