/*
 * Abstract base that turns one saved design-graph node into a computation job step, inheriting the
 * step properties from TransferEntityV2. The node, the full node list and the edge list are
 * transient, so they are skipped when the step is serialized; subclasses read them inside
 * convert() to fill in the step. fromParent wraps an already built step in the nested Transfer
 * class, whose convert() returns the object itself.
 */
package kd.epm.epdm.common.integratedmode;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;

/**
 * 设计图节点转为计算作业的一个转换步骤（type、number、longnumber、parent、func、rowMeta、express）。
 * 子类按节点类型填写步骤；序列化时只输出步骤本身（即 TransferEntityV2 的属性）
 */
public abstract class NodeConvertBase extends TransferEntityV2 {

    protected transient FlowNodeSerialize node;
    protected transient List<FlowNodeSerialize> totalNodes;
    protected transient List<FlowEdge> totalEdges;

    protected NodeConvertBase() {
    }

    protected NodeConvertBase(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        this.node = node;
        this.totalNodes = totalNodes;
        this.totalEdges = totalEdges;
    }

    /**
     * 按节点填写步骤
     */
    public abstract NodeConvertBase convert();

    /**
     * 由已构造好的作业步骤生成
     */
    public static NodeConvertBase fromParent(TransferTypeEnum type, String number, String longnumber, String func,
                                             Set<String> parent, RowMetaEntity[] rowMeta, Map<String, Object> express) {
        NodeConvertBase transfer = new Transfer();
        transfer.setType(type);
        transfer.setNumber(number);
        transfer.setLongnumber(longnumber);
        transfer.setFunc(func);
        transfer.setParent(parent);
        transfer.setRowMeta(rowMeta);
        transfer.setExpress(express);
        return transfer;
    }

    /**
     * 字段转为步骤的输出列：名称为字段编码，别名为 节点_字段编码
     */
    protected RowMetaEntity[] convert2RowMeta(List<TableField> fields) {
        // Output columns keep the order of the fields; an empty list yields an empty array, and a
        // null list throws NullPointerException.
        RowMetaEntity[] metas = new RowMetaEntity[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            TableField field = fields.get(i);
            RowMetaEntity meta = new RowMetaEntity(field.getNumber(), toDataType(field.getDataType()));
            // Example: fromTable "t1" and number "amount" give the alias "t1_amount".
            meta.setAlias(field.getFromTable() + "_" + field.getNumber());
            metas[i] = meta;
        }
        return metas;
    }

    /**
     * 字段类型（数据库类型或数据集类型名）转为数据集类型
     */
    protected static DataType toDataType(String dataType) {
        // Null becomes empty text and falls through to StringType; lowercasing with Locale.ROOT
        // avoids locale-specific case rules.
        String t = dataType == null ? "" : dataType.toLowerCase(Locale.ROOT);
        if (t.contains("decimal") || t.contains("double") || t.contains("number") || t.contains("numeric")) {
            return DataType.BigDecimalType;
        }
        // Order matters here: "bigint" is caught before the broader "int" test, and the numeric
        // words are tested first, so "number" maps to BigDecimalType.
        if (t.contains("long") || t.contains("bigint")) {
            return DataType.LongType;
        }
        if (t.contains("int")) {
            return DataType.IntegerType;
        }
        if (t.contains("timestamp")) {
            return DataType.TimestampType;
        }
        // Reached only when "timestamp" did not match, so "datetime" maps to DateType.
        if (t.contains("date") || t.contains("time")) {
            return DataType.DateType;
        }
        if (t.contains("bool")) {
            return DataType.BooleanType;
        }
        return DataType.StringType;
    }

    /**
     * 已构造好的步骤
     */
    public static class Transfer extends NodeConvertBase {

        @Override
        public NodeConvertBase convert() {
            return this;
        }
    }
}
