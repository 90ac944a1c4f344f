/*
 * Form route tied to a data model id, which it also uses to resolve a related model id through a
 * per-thread cache.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.util.Collections;

import kd.bos.cache.ThreadCache;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;

public class MainModelRouteBean implements IFormRouteBean{

    /**
     * Shared instance with id 0L and an empty table and form number.
     */
    public static final MainModelRouteBean EMPTYROUTE = new MainModelRouteBean(0L, "", "");
    private Long dataModelId;
    private String table;
    private String formNum;

    public MainModelRouteBean() {

    }


    /**
     * Argument order is id, table, form number, unlike DynamicFormRouteBean, which takes the form
     * number before the table.
     */
    public MainModelRouteBean(Long dataModelId, String table, String formNum) {
        this.dataModelId = dataModelId;
        this.table = table;
        this.formNum = formNum;
    }

    @Override
    public Long getDataModelId() {
        return dataModelId;
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public String getFormNum() {
        return formNum;
    }

    public void setDataModelId(long dataModelId) {
        this.dataModelId = dataModelId;
    }

    public Long getIscDataModelId(){
        // Looks the id up through ThreadCache, keyed by dataModelId; on a miss it loads the value
        // from DataModelPresetHelper with a single-id set, and the result is null when the
        // returned map has no entry.
        return (Long)ThreadCache.get(dataModelId, () -> DataModelPresetHelper.getDataModelResMainIdMap(Collections.singleton(dataModelId)).get(dataModelId));
    }

    public void setTable(String table) {
        this.table = table;
    }

    /**
     * Returns the table, not formNum.
     */
    public String getNumber(){
        return table;
    }

    public void setFormNum(String formNum) {
        this.formNum = formNum;
    }
}
