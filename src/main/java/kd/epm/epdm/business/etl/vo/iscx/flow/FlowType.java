/*
 * Fixed flow templates, each bundling the node kinds a flow uses: trigger mode, an initial script
 * load, data and script queries, field and script mappings, load action, grouping aggregation and
 * a final script load. The four constants differ only in trigger (manual or timer) and load action
 * (table or entity); every other slot holds the same constant in all four.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

public enum FlowType implements INodeType {
    ManualTable(EventModel.EventModelManual, DataLoadType.ScriptLoad, DataQueryType.DataQuery, ScriptQueryType.ScriptQuery
            , DataMapping.FieldMapping, DataMapping.ScriptMapping, DataLoadType.TableAction
            , DataMapping.GroupingAggr, DataLoadType.ScriptLoad),
    TimerTable(EventModel.EventModelTimer, DataLoadType.ScriptLoad, DataQueryType.DataQuery, ScriptQueryType.ScriptQuery
            , DataMapping.FieldMapping, DataMapping.ScriptMapping, DataLoadType.TableAction
            , DataMapping.GroupingAggr, DataLoadType.ScriptLoad),
    ManualEntity(EventModel.EventModelManual, DataLoadType.ScriptLoad, DataQueryType.DataQuery, ScriptQueryType.ScriptQuery
            , DataMapping.FieldMapping, DataMapping.ScriptMapping, DataLoadType.EntityAction
            , DataMapping.GroupingAggr, DataLoadType.ScriptLoad),
    TimerEntity(EventModel.EventModelTimer, DataLoadType.ScriptLoad, DataQueryType.DataQuery, ScriptQueryType.ScriptQuery
            , DataMapping.FieldMapping, DataMapping.ScriptMapping, DataLoadType.EntityAction
            , DataMapping.GroupingAggr, DataLoadType.ScriptLoad);

    private final EventModel model;
    /**
     * Holds DataLoadType.ScriptLoad in all four constants, the same value that scriptLoad holds.
     */
    private final DataLoadType ScriptLoadDelete;
    private final DataQueryType dataQueryType;
    private final ScriptQueryType scriptQueryType;
    private final DataMapping fieldMapping;
    private final DataMapping scriptMapping;
    private final DataLoadType dataLoadType;
    private final DataMapping groupingAggr;
    private final DataLoadType scriptLoad;

    FlowType(EventModel model, DataLoadType ScriptLoadDelete, DataQueryType dataQueryType, ScriptQueryType scriptQueryType
            , DataMapping fieldMapping, DataMapping scriptMapping, DataLoadType dataLoadType
            , DataMapping groupingAggr, DataLoadType scriptLoad) {
        this.model = model;
        this.ScriptLoadDelete = ScriptLoadDelete;
        this.dataQueryType = dataQueryType;
        this.scriptQueryType = scriptQueryType;
        this.fieldMapping = fieldMapping;
        this.scriptMapping = scriptMapping;
        this.dataLoadType = dataLoadType;
        this.groupingAggr = groupingAggr;
        this.scriptLoad = scriptLoad;
    }

    public EventModel getModel() {
        return model;
    }

    public ScriptQueryType getScriptQueryType() {
        return scriptQueryType;
    }

    public DataMapping getFieldMapping() {
        return fieldMapping;
    }

    public DataMapping getScriptMapping() {
        return scriptMapping;
    }

    public DataLoadType getDataLoadType() {
        return dataLoadType;
    }

    public DataMapping getGroupingAggr() {
        return groupingAggr;
    }

    public DataLoadType getScriptLoad() {
        return scriptLoad;
    }

    public DataQueryType getDataQueryType() {
        return dataQueryType;
    }

    public DataLoadType getScriptLoadDelete() {
        return ScriptLoadDelete;
    }

    /**
     * Joins the trigger, field mapping, script mapping and load action names with underscores;
     * ManualTable gives
     * EventModel.Manual_DataMapping.FieldMapping_DataMapping.ScriptMapping_DataLoad.TableAction.
     * The query, aggregation and script-load slots are left out, so the four names differ only in
     * trigger and load action.
     */
    @Override
    public String getName() {
        return model.getName() + "_" + fieldMapping.getName() + "_" + scriptMapping.getName() + "_" + dataLoadType.getName();
    }

    /**
     * Returns 0 for every template, unlike the node enums, which carry their own step.
     */
    @Override
    public int getStep() {
        return 0;
    }
}
