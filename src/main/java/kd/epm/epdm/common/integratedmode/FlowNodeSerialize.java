/*
 * Saved form of one design-graph node, holding identity, the type enum, model details and output
 * field renames. It also has one configuration slot per node kind: table, join, filter, field
 * select, group and calc. The slots are independent fields, so setting one does not clear the
 * others, and any slot that is never set stays null.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;
import java.util.Map;

/**
 * 设计图中的节点（保存的设计内容）：按类型有一种节点配置
 */
public class FlowNodeSerialize implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private String alias;
    /** 节点在作业中的编码，也是节点字段别名的前缀 */
    private String aliasNumber;
    private FlowNodeTypeEnum type;
    /** 模型表节点的模型类型（数据结构模型或关系表） */
    private String modelType;
    private String fromModelId;
    private Map<String, Object> memo;
    /** 输出字段改名：节点_字段 -> 输出名 */
    private Map<String, String> fieldRenames;
    /**
     * Per-kind configuration slots; each is null until set, and nothing in this class ties them to
     * the type field.
     */
    private TableNodeConfig table;
    private JoinNodeConfig join;
    private FilterNodeConfig filter;
    private FieldSelectNodeConfig fieldSelect;
    private GroupNodeConfig group;
    private CalcNodeConfig calc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAliasNumber() {
        return aliasNumber;
    }

    public void setAliasNumber(String aliasNumber) {
        this.aliasNumber = aliasNumber;
    }

    /**
     * May be null if never set; a switch on this value would then throw NullPointerException.
     */
    public FlowNodeTypeEnum getType() {
        return type;
    }

    public void setType(FlowNodeTypeEnum type) {
        this.type = type;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getFromModelId() {
        return fromModelId;
    }

    public void setFromModelId(String fromModelId) {
        this.fromModelId = fromModelId;
    }

    /**
     * Returns the stored map itself, so callers share it and can change it.
     */
    public Map<String, Object> getMemo() {
        return memo;
    }

    public void setMemo(Map<String, Object> memo) {
        this.memo = memo;
    }

    /**
     * Returns null when never set, unlike the list-holding configuration classes, which default to
     * empty.
     */
    public Map<String, String> getFieldRenames() {
        return fieldRenames;
    }

    public void setFieldRenames(Map<String, String> fieldRenames) {
        this.fieldRenames = fieldRenames;
    }

    /**
     * Null for nodes whose table slot was never set, so check the type or test for null before
     * reading.
     */
    public TableNodeConfig getTable() {
        return table;
    }

    public void setTable(TableNodeConfig table) {
        this.table = table;
    }

    public JoinNodeConfig getJoin() {
        return join;
    }

    public void setJoin(JoinNodeConfig join) {
        this.join = join;
    }

    public FilterNodeConfig getFilter() {
        return filter;
    }

    public void setFilter(FilterNodeConfig filter) {
        this.filter = filter;
    }

    public FieldSelectNodeConfig getFieldSelect() {
        return fieldSelect;
    }

    public void setFieldSelect(FieldSelectNodeConfig fieldSelect) {
        this.fieldSelect = fieldSelect;
    }

    public GroupNodeConfig getGroup() {
        return group;
    }

    public void setGroup(GroupNodeConfig group) {
        this.group = group;
    }

    public CalcNodeConfig getCalc() {
        return calc;
    }

    public void setCalc(CalcNodeConfig calc) {
        this.calc = calc;
    }
}
