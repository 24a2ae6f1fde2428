// Stand-in for the host platform: base class of a job's task; the scheduler sets taskId and calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }
}
