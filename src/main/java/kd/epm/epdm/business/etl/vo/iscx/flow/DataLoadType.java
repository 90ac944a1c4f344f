/*
 * Load node kinds, each with a node-type name and a step; the table and entity actions share step
 * 4, while the script load uses step 6.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum DataLoadType implements INodeType {
    TableAction("DataLoad.TableAction", 4),
    EntityAction("DataLoad.EntityAction", 4),
    ScriptLoad("DataLoad.ScriptLoad", 6);

    private final String name;
    private final int step;

    DataLoadType(String name, int step) {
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
