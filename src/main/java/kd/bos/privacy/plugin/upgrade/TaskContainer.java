/*
 * Collects the SingleHandler of each template tag that PrivacyUpgradeJob finds, for one upgrade run
 * that reports to the notifier on the given message channels.
 */
package kd.bos.privacy.plugin.upgrade;

import java.util.ArrayList;
import java.util.List;

public class TaskContainer {
    private final Long notifierId;
    private final String msgChannels;
    private final List<SingleHandler> handlers = new ArrayList<>(8);

    public TaskContainer(Long notifierId, String msgChannels) {
        this.notifierId = notifierId;
        this.msgChannels = msgChannels;
    }

    public void addAnalyzer(SingleHandler handler) {
        handlers.add(handler);
    }

    public void run() throws Exception {
        throw new UnsupportedOperationException("not yet: the upgrade issue");
    }
}
