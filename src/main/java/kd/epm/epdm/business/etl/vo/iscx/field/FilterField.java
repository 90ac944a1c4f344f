/*
 * Turns one filter row from a platform data object into a filter condition with a column, compare
 * operator, value, link and brackets, written to JSON under filter_* keys. init decides the form
 * of the value: a variable reference string, a list for IN and NOT_IN, or the raw string
 * otherwise.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.epm.epdm.common.enums.CompareTypeEnum;

public class FilterField implements IField {
    private String id;

    @JsonProperty("filter_link")
    private String link;
    @JsonProperty("filter_label")
    private String label;
    @JsonProperty("filter_value_fixed")
    private Object valueFixed;

    @JsonProperty("filter_column")
    private String column;

    @JsonProperty("filter_compare")
    private String compare;

    @JsonProperty("filter_left_bracket")
    private String leftBracket;

    @JsonProperty("filter_right_bracket")
    private String rightBracket;

    @Override
    public FilterField init(DynamicObject obj) {
        this.setId(obj.getString("id"));
        this.setLink(obj.getString("filter_link"));
        this.setLabel(obj.getString("filter_label"));

        //若是绑定变量，则设定变量引用，否则设定常量
        this.setColumn(obj.getString("filter_column"));
        // The raw compare text is stored unchanged at the end; the enum is used only to choose how
        // the value is shaped.
        String compare = obj.getString("filter_compare");
        CompareTypeEnum compareTypeEnum = CompareTypeEnum.get(compare);

        if (obj.getBoolean("isvar")) {//绑定变量
            // A value that already starts with <% is taken as an explicit variable reference and
            // kept unchanged.
            if(!StringUtils.isEmpty(obj.getString("filter_value_fixed")) && obj.getString("filter_value_fixed").startsWith("<%")){
                //<%orgGRByID_long%>
                this.setValueFixed(obj.getString("filter_value_fixed"));
            }else {
                //默认变量引用：<%列名_比较类型%>
                CompareTypeEnum compareType = CompareTypeEnum.get(obj.getString("filter_compare"));
                // Builds the default reference from the column and the enum name, lowercased with
                // Locale.ROOT, then turns dots into underscores: column Org.Number with IN gives
                // org_number_in, wrapped as <%org_number_in%>.
                String value = (obj.getString("filter_column") + "_" + compareType.name()).toLowerCase(Locale.ROOT);
                if (!StringUtils.isEmpty(value)) {
                    value = value.replace(".", "_");
                }
                value = "<%" + value + "%>";
                this.setValueFixed(value);
            }

        } else {
            //根据比较类型列表和等于比较，对比较值进行特殊处理
            if (compareTypeEnum == CompareTypeEnum.IN || compareTypeEnum == CompareTypeEnum.NOT_IN) {

                // The value must be non-null here. It is split on commas without trimming, so 'a,
                // b' yields 'a' and ' b', and the list is stored instead of the string.
                String compareValue = obj.getString("filter_value_fixed");
                this.setValueFixed(Lists.newArrayList(compareValue.split(",")));

            } else {
                // Every other operator keeps the value as the plain string, null included.
                this.setValueFixed(obj.getString("filter_value_fixed"));
            }
        }
        this.setCompare(compare);

        // Bracket text is copied unchanged from the row.
        this.setLeftBracket(obj.getString("filter_left_bracket"));
        this.setRightBracket(obj.getString("filter_right_bracket"));

        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object getValueFixed() {
        return valueFixed;
    }

    public void setValueFixed(Object valueFixed) {
        this.valueFixed = valueFixed;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }
}
