// Stand-in for the host platform: the message center, storing one row per message and receiver in t_msg_message.
package kd.bos.workflow.message.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

public class LocalMessageCenterService implements IMessageCenterService {
    private static final String INSERT = "INSERT INTO t_msg_message(fid,fmsgid,fuserid,ftype,ftitle,fcontent,ftag,fsource,"
            + "fnestappid,fnotifytype,fsenderid,fsendtime) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public void batchSendMessages(List<MessageInfo> messages) {
        List<Object[]> params = new ArrayList<>();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (MessageInfo info : messages) {
            long msgId = DB.genLongId("t_msg_message");
            List<Long> receivers = info.getUserIds() == null ? new ArrayList<Long>() : info.getUserIds();
            for (Long userId : receivers) {
                params.add(new Object[] {DB.genLongId("t_msg_message"), msgId, userId, info.getType(), info.getTitle(),
                        info.getContent(), info.getTag(), info.getSource(), info.getNestAppid(), info.getNotifyType(),
                        info.getSenderId(), now});
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of("sys"), INSERT, params);
        }
    }
}
