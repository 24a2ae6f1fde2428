// Stand-in for the host platform: the privacy task queue; executeTask runs the queued tasks in order on the calling thread.
package kd.bos.privacy.task;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WatchTask {
    private static final Queue<TaskExecute> QUEUE = new ConcurrentLinkedQueue<>();

    public static void pushTask(TaskExecute task) {
        QUEUE.add(task);
    }

    public static void executeTask() {
        TaskExecute task;
        while ((task = QUEUE.poll()) != null) {
            task.run();
        }
    }
}
