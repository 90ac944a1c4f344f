// Stand-in for the Cosmic platform's TaskHelper: asks about (and, for the host, stops) running tasks by id.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.TaskInfo;

public class TaskHelper {

    private TaskHelper() {
    }

    public static boolean isStop(String taskId) {
        TaskInfo task = JobClient.queryTask(taskId);
        return task != null && task.isStopRequested();
    }

    /** Host-internal: asks the task to stop; it sees isStop() and ends as STOPPED. */
    public static void stop(String taskId) {
        TaskInfo task = JobClient.queryTask(taskId);
        if (task != null) {
            task.setStopRequested(true);
        }
    }
}
