/*
 * Trigger modes for a flow, manual or timer, each carrying its node-type name; both use step 1.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum EventModel implements INodeType {
    EventModelManual("EventModel.Manual", 1),
    EventModelTimer("EventModel.Timer", 1);

    private final String name;
    private final int step;

    private EventModel(String name, int step){
        this.name = name;
        this.step = step;
    }

    public String getName() {
        return name;
    }

    public int getStep() {
        return step;
    }
}
