// Stand-in for the Cosmic platform's schedule MessageHandler: a task's receiver of messages sent to it while it runs.
package kd.bos.schedule.api;

public interface MessageHandler {
}
