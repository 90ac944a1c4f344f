/*
 * Names each field of the query scheme form as an enum constant. A constant's name is the field
 * key used to read values from a loaded row and to build select lists. loadSingle reads one
 * scheme, either in full or limited to these fields.
 */
package kd.epm.epdm.common.enums.form;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询方案（epdm_analysis）的字段
 */
public enum EpdmAnalysisEnum {
    id,
    number,
    name,
    model,
    link,
    status,
    security,
    users,
    creatorid,
    modifierid,
    modifytime,
    fields,
    filters,
    groups,
    orders;

    private static final String FORM_ID = "epdm_analysis";

    public static String getFormId() {
        return FORM_ID;
    }

    public static EpdmAnalysisEnum get() {
        // Returns the first constant, id.
        return values()[0];
    }

    public static EpdmAnalysisEnum get(int index) {
        // Indexes follow declaration order, so 0 is id and 14 is orders; any index outside that
        // range throws.
        return values()[index];
    }

    public String s() {
        return name();
    }

    public String getString(DynamicObject dy) {
        return dy.getString(name());
    }

    public long getLong(DynamicObject dy) {
        return dy.getLong(name());
    }

    /**
     * 表单全部字段，逗号分隔
     */
    public String selectFields() {
        // Joins every constant in declaration order, as in "id,number,name,...,orders", whichever
        // constant it is called on.
        return Arrays.stream(values()).map(Enum::name).collect(Collectors.joining(","));
    }

    /**
     * 按主键加载方案；loadAll 为 false 时只取本枚举的字段
     */
    public DynamicObject loadSingle(Object pk, boolean loadAll) {
        // A null key returns null without querying.
        if (pk == null) {
            return null;
        }
        return loadAll ? BusinessDataServiceHelper.loadSingle(pk, FORM_ID)
                : BusinessDataServiceHelper.loadSingle(pk, FORM_ID, selectFields());
    }
}
