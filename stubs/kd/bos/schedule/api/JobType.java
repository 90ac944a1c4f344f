// Stand-in for the Cosmic platform's schedule JobType: the kind of job (a real-time job runs at once).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
