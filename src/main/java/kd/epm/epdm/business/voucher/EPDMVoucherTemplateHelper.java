/*
 * Static helpers for copying a voucher template record: they derive a fresh number and name for
 * the copy and hand them back with the source dates. afterCopy loads the source record and uses
 * getCopyNumber to pick a number not yet taken by earlier copies.
 */
package kd.epm.epdm.business.voucher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.function.QuadraConsumer;

/**
 * @Description 凭证模板帮助类
 */
public class EPDMVoucherTemplateHelper {

    /**
     * Always throws, so the class cannot be instantiated.
     */
    private EPDMVoucherTemplateHelper() {
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "EPDMVoucherTemplateHelper_2", "epm-epml-business", new Object[0]), getClass().getName());
        throw new IllegalStateException(msg);
    }

    /**
     * Reads the source record by primary key and passes bizdate, bookeddate, the new number and
     * the localized copy name to the consumer, in that order. Does nothing when no record matches.
     */
    public static void afterCopy(MainEntityType dataEntityType, Object pkId, QuadraConsumer<Object, Object, Object, Object> quadraConsumer) {
        QFilter[] filters = {new QFilter("id", "=", pkId)};
        String selectFields = String.join(",", "number", "name", "bizdate", "bookeddate");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(dataEntityType.getName(), selectFields, filters);
        if (dynamicObject == null) {
            return;
        }
        String newNumber;
        String number = dynamicObject.getString("number");
        String entityName = dataEntityType.getName();
        newNumber = getCopyNumber(entityName, "number", number);
        String newName = String.format(ResManager.loadKDString("%1$s_复制", "EPDMVoucherTemplateHelper_1", "epm-epml-business", new Object[0]), dynamicObject.getString("name"));

        Object bizDate = dynamicObject.get("bizdate");
        Object bookedDate = dynamicObject.get("bookeddate");
        quadraConsumer.accept(bizDate, bookedDate, newNumber, newName);
    }

    /**
     * Returns the number plus _copy, with a suffix one above the highest numeric suffix already in
     * use.
     */
    public static String getCopyNumber(String entityName, String field, String number) {
        String firstCopyNumber = number + "_copy";
        QFBuilder qfBuilder = new QFBuilder(field, "like", firstCopyNumber + "%");
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, field, qfBuilder.toArray());

        int copyTime = 0;
        for (DynamicObject object : query) {
            String copyNumber = object.getString(field);
            // Replacing the base with 0 turns the plain copy into 0 and a suffixed copy into 0N.
            // Example: existing A_copy and A_copy2 give 0 and 2, so copyTime ends at 3 and the
            // result is A_copy3; with none found the result is A_copy. Non-numeric leftovers are
            // skipped.
            String replace = copyNumber.replace(firstCopyNumber, "0");

            try {
                int i = Integer.parseInt(replace);
                copyTime = Math.max(copyTime, i + 1);
            } catch (NumberFormatException ignored) {
            }

        }
        if (copyTime > 0) {
            firstCopyNumber += copyTime;
        }

        return firstCopyNumber;
    }
}
