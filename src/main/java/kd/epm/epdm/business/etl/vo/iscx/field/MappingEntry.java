/*
 * Describes one source-to-target column mapping with an optional fixed value, aggregate function
 * and value conversion rule, serialized under snake_case keys. Either init reads a mapping row or
 * initByMultiDs builds one from plain names; both store only the rule number in vcNumber.
 * initVcRule must run afterwards to look that number up and attach the matching rule object and
 * its type name.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.flow.VcRuleType;
import kd.epm.epdm.business.etl.vo.iscx.node.ConstLookupTable;
import kd.epm.epdm.business.etl.vo.iscx.node.JavaRule;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptRule;
import kd.epm.epdm.business.etl.vo.iscx.node.SqlRule;
import kd.epm.epdm.business.etl.vo.iscx.node.ValueConvertRule;

public class MappingEntry implements IField {

    @JsonProperty("vc_number")
    private String vcNumber;

    /**
     * Stays null until initVcRule finds a matching rule of a handled type.
     */
    @JsonProperty("vc_rule")
    private ValueConvertRule vcRule;

    @JsonProperty("aggr_fn")
    private String aggrFn;

    @JsonProperty("fixed_value")
    private String fixedValue;

    @JsonProperty("tar_column")
    private String tarColumn;

    @JsonProperty("tar_desc")
    private String tarDesc;

    @JsonProperty("src_column")
    private String srcColumn;

    @JsonProperty("src_desc")
    private String srcDesc;
    @JsonProperty("vc_rule_type")
    private String ruleType;

    /**
     * Neither init method sets isGroupBy or aggrExpr; they change only through their setters.
     */
    @JsonProperty("is_group_by")
    private String isGroupBy;

    @JsonProperty("aggr_expr")
    private String aggrExpr;

    @Override
    public MappingEntry init(DynamicObject obj) {
        // The target column is lowercased with Locale.ROOT, so AMOUNT becomes amount whatever the
        // server locale. The row must have a non-null tar_column.
        this.setTarColumn(obj.getString("tar_column").toLowerCase(Locale.ROOT));
        this.setTarDesc(obj.getString("tar_desc"));
        this.setFixedValue(obj.getString("fixed_value"));
        this.setSrcColumn(obj.getString("src_column"));
        this.setSrcDesc(obj.getString("src_desc"));
        this.setAggrFn(obj.getString("aggr_fn"));
        // The vc_rule column holds the rule number, not the rule itself.
        this.setVcNumber(obj.getString("vc_rule"));
        return this;
    }

    //多表数据融合专用
    public MappingEntry initByMultiDs(String src, String tar, String aggrFn) {
        // The target name is lowercased for the column but kept as given for the description, and
        // the fixed value and rule number become empty strings.
        this.setTarColumn(tar.toLowerCase(Locale.ROOT));
        this.setTarDesc(tar);
        this.setFixedValue("");
        this.setSrcColumn(src);
        this.setSrcDesc(src);
        this.setAggrFn(aggrFn);
        this.setVcNumber("");
        return this;
    }

    /**
     * Looks the rule number up in ruleMap and changes nothing when it is absent. The rule row's
     * type picks the rule class by exact, case-sensitive match (SQL is upper case). key, comb and
     * unmatched types leave ruleType and vcRule untouched. Each handled branch records the type
     * name, attaches the new rule, passes rule, task and row to NodeUtil.setValueConvertRule, then
     * sets its own fields.
     */
    public void initVcRule(DynamicObject task, Map<String, DynamicObject> ruleMap) {
        String number = this.getVcNumber();
        if (ruleMap.containsKey(number)) {
            DynamicObject obj = ruleMap.get(number);
            // type must be non-null, since a switch on a null string throws NullPointerException.
            String type = obj.getString("type");
            switch (type) {
                case "key":

                    break;
                case "constant":
                    this.setRuleType(VcRuleType.ConstLookupTable.getName());
                    ConstLookupTable constLookupTable = new ConstLookupTable(CatalogEnum.DataMapping);
                    this.setVcRule(constLookupTable);
                    NodeUtil.setValueConvertRule(this.getVcRule(), task, obj);
                    //每行一个 src:tar 对照
                    DynamicObjectCollection tlbs = obj.getDynamicObjectCollection("constant_entity");
                    if(null != tlbs && !tlbs.isEmpty()){
                        StringBuilder tlb_tag = new StringBuilder();
                        for (DynamicObject tlb : tlbs) {
                            // The first pair is written without a separator and each later pair
                            // after a newline, so rows (A,1),(B,2) give A:1, a newline, then B:2.
                            // Null cells appear as the text null.
                            if(tlb_tag.length() < 2){
                                tlb_tag.append(tlb.getString("src")).append(':').append(tlb.getString("tar"));
                            }else {
                                tlb_tag.append("\n").append(tlb.getString("src")).append(':').append(tlb.getString("tar"));
                            }

                        }
                        constLookupTable.setTlbTag(tlb_tag.toString());
                    }
                    break;
                case "comb":
                    break;
                case "java":
                    this.setRuleType(VcRuleType.JavaRule.getName());
                    JavaRule javaRule = new JavaRule(CatalogEnum.DataMapping);
                    this.setVcRule(javaRule);
                    NodeUtil.setValueConvertRule(this.getVcRule(), task, obj);
                    javaRule.setClassName(obj.getString("class_name"));
                    break;
                case "SQL":
                    this.setRuleType(VcRuleType.SQLRule.getName());
                    SqlRule sqlRule = new SqlRule(CatalogEnum.DataMapping);
                    this.setVcRule(sqlRule);
                    NodeUtil.setValueConvertRule(this.getVcRule(), task, obj);
                    // SQL and script rules both take their body from script_tag and their title
                    // from script.
                    sqlRule.setSql(obj.getString("script_tag"));
                    sqlRule.setSqlTitle(obj.getString("script"));
                    break;
                case "script":
                    this.setRuleType(VcRuleType.ScriptRule.getName());
                    ScriptRule scriptRule = new ScriptRule(CatalogEnum.DataMapping);
                    this.setVcRule(scriptRule);
                    NodeUtil.setValueConvertRule(this.getVcRule(), task, obj);
                    scriptRule.setScript(obj.getString("script_tag"));
                    scriptRule.setScriptTitle(obj.getString("script"));
                    break;
            }
        }
    }

    public String getVcNumber() {
        return vcNumber;
    }

    public void setVcNumber(String vcNumber) {
        this.vcNumber = vcNumber;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public ValueConvertRule getVcRule() {
        return vcRule;
    }

    public void setVcRule(ValueConvertRule vcRule) {
        this.vcRule = vcRule;
    }

    public String getAggrFn() {
        return aggrFn;
    }

    public void setAggrFn(String aggrFn) {
        this.aggrFn = aggrFn;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }

    public String getTarColumn() {
        return tarColumn;
    }

    public void setTarColumn(String tarColumn) {
        this.tarColumn = tarColumn;
    }

    public String getTarDesc() {
        return tarDesc;
    }

    public void setTarDesc(String tarDesc) {
        this.tarDesc = tarDesc;
    }

    public String getSrcColumn() {
        return srcColumn;
    }

    public void setSrcColumn(String srcColumn) {
        this.srcColumn = srcColumn;
    }

    public String getSrcDesc() {
        return srcDesc;
    }

    public void setSrcDesc(String srcDesc) {
        this.srcDesc = srcDesc;
    }

    public String getIsGroupBy() {
        return isGroupBy;
    }

    public void setIsGroupBy(String isGroupBy) {
        this.isGroupBy = isGroupBy;
    }

    public String getAggrExpr() {
        return aggrExpr;
    }

    public void setAggrExpr(String aggrExpr) {
        this.aggrExpr = aggrExpr;
    }
}
