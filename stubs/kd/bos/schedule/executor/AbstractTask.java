// Stand-in for the Cosmic platform's AbstractTask: base of a schedule task; execute() runs it, feedback goes to its TaskInfo.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    /** The id of the running task (set by JobClient before execute). */
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    public void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        TaskInfo task = JobClient.queryTask(taskId);
        if (task != null) {
            task.setProgress(Math.max(0, Math.min(100, progress)));
            if (desc != null) {
                task.setDesc(desc);
            }
            if (customData != null) {
                task.setCustomData(customData);
            }
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        TaskInfo task = JobClient.queryTask(taskId);
        if (task != null) {
            task.setCustomData(customData);
        }
    }

    /** Whether someone asked this task to stop. */
    public boolean isStop() {
        return TaskHelper.isStop(taskId);
    }
}
