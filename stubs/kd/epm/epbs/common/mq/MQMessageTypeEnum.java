// Stand-in for the EPBS base module's MQMessageTypeEnum: the kinds of EPBS messages and the queue each goes to.
package kd.epm.epbs.common.mq;

public enum MQMessageTypeEnum {
    /** A batch of a data-integration run (detail or output step). */
    Type_DIIntegrationBat("epm.epdm.di_integration_bat");

    private final String queue;

    MQMessageTypeEnum(String queue) {
        this.queue = queue;
    }

    public String getQueue() {
        return queue;
    }
}
