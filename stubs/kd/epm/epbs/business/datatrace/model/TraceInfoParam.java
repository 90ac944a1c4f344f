// Stand-in for the EPBS data trace info attached to a save: the event type, its description and the source id.
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;

import kd.epm.epbs.common.enums.EventTypeEnum;

public class TraceInfoParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EventTypeEnum eventType;
    private String opDesc;
    private Long sourceId;

    public TraceInfoParam(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public TraceInfoParam(EventTypeEnum eventType, Long sourceId) {
        this.eventType = eventType;
        this.sourceId = sourceId;
    }

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }
}
