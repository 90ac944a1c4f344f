// Stand-in for the EPM base module's MetaDataCreatorHelper: remembers which generated form belongs to a data model (entity epbs_dynformrel: datamodel, type, formnumber) and removes the forms with the relation.
package kd.epm.epbs.common.form;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MetaDataCreatorHelper {

    private static final String ENTITY = "epbs_dynformrel";

    private MetaDataCreatorHelper() {
    }

    /** The form generated for a data model with this type of form; null when none. */
    public static String queryEntityId(long dataModelId, String type) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "formnumber", filters(dataModelId, type));
        String number = row == null ? "" : row.getString("formnumber");
        return number.isEmpty() ? null : number;
    }

    /** The form number to use for a data model: the proposed one, made unique when another model already uses it. */
    public static String findEntityId(String proposed, String dataModelId) {
        String number = proposed;
        int i = 1;
        while (true) {
            DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "datamodel", new QFilter[]{new QFilter("formnumber", "=", number)});
            if (row == null || String.valueOf(row.getLong("datamodel")).equals(dataModelId)) {
                return number;
            }
            number = proposed + "_" + i++;
        }
    }

    /** Records the form generated for a data model (replacing an earlier one of the same type). */
    public static void save(long dataModelId, String type, String formNumber) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, filters(dataModelId, type));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("datamodel", dataModelId);
            row.set("type", type);
        }
        row.set("formnumber", formNumber);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Removes the forms of this type generated for the data models, and their records. */
    public static void delete(Collection<?> dataModelIds, String type) {
        if (dataModelIds == null || dataModelIds.isEmpty()) {
            return;
        }
        QFilter[] filters = {new QFilter("datamodel", "in", dataModelIds), new QFilter("type", "=", type)};
        QueryServiceHelper.query(ENTITY, "formnumber", filters)
                .forEach(row -> CustomizedFormBuilder.deleteCustomizedForm(row.getString("formnumber")));
        DeleteServiceHelper.delete(ENTITY, filters);
    }

    private static QFilter[] filters(long dataModelId, String type) {
        return new QFilter[]{new QFilter("datamodel", "=", dataModelId), new QFilter("type", "=", type)};
    }
}
