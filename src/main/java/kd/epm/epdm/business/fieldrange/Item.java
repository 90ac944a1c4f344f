/*
 * Polymorphic base for selectable items, each with a number, a name, a required flag and a list of
 * chosen ranges. setValue feeds each input element through the subclass's parseRange to rebuild
 * the list. getValShowStr joins the ranges' display strings. Jackson stores the concrete class as
 * a type name so a serialized item can be read back as the right subtype.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * The type id is written as a property under Jackson's default name. Only the three listed names
 * can be read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = EbDimension.class, name = "EbDimension"),
        @JsonSubTypes.Type(value = BcmDimension.class, name = "BcmDimension"),
        @JsonSubTypes.Type(value = Field.class, name = "Field")
})
@JsonIgnoreProperties({"type", "valShowStr"})
public abstract class Item {
    private String number;
    private String name;

    //是否必填（针对维度）
    private boolean mustInput;

    private List<Range> valList;

    public Item() {
    }

    public Item(String number, String name, boolean mustInput) {
        this.number = number;
        this.name = name;
        this.mustInput = mustInput;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public List<Range> getValList() {
        return valList;
    }

    public void setValList(List<Range> valList) {
        this.valList = valList;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    // Builds a list of display strings with the trailing comma replaced. For example, with the
    // name "Org" and ranges showing "A" and "B", true gives "Org[A,B]" and false gives "A,B". A
    // null or empty list gives "".
    public String getValShowStr(boolean needItemName) {
        if (valList != null && !valList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            if (needItemName) {
                sb.append(name).append('[');
            }
            for (Range range : valList) {
                sb.append(range.getShowStr()).append(",");
            }
            if (sb.length() > 0) {
                if (needItemName) {
                    sb.setCharAt(sb.length() - 1, ']');
                    return sb.toString();
                }
                return sb.substring(0, sb.length() - 1);
            }
        }
        return "";
    }

    // Any previous list is always replaced. Input that is not Iterable, including null, leaves an
    // empty list, and elements parsed to null are dropped.
    public void setValue(Object allRangeVal) {
        List<Range> rangeList = new ArrayList<>(16);
        if (allRangeVal instanceof Iterable) {
            ((Iterable<Object>) allRangeVal).forEach(rangeVal -> {
                Range range = parseRange(rangeVal);
                if (range != null) {
                    rangeList.add(range);
                }
            });
        }
        this.setValList(rangeList);
    }

    // Implementations return null for inputs they do not recognise, which setValue treats as
    // "skip".
    protected abstract Range parseRange(Object dObject);

    public abstract FormShowParameter buildF7(IFormView formView);

    public abstract String getType();
}
