/*
 * Supplies voucher list data: filters from the generic bill-list query pass through
 * EPMDVoucherProChange, and buildData turns result rows into dynamic objects in a fixed order.
 * Each row gets an id from EPMDVoucherHelper.getId and a sort key built from the unique-key fields
 * plus rownum. Rows are grouped by that key, the keys are sorted, and the groups are appended to
 * the target collection.
 */
package kd.epm.epdm.business.voucher;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.service.QueryBillListService;

public class VoucherQueryBillListService extends QueryBillListService {


    public VoucherQueryBillListService(String entityNumber, IListDataProvider provider) {
        super(entityNumber, provider);
    }

    @Override
    public QFilter[] getFilters() {
        QFilter[] filters = super.getFilters();

        EPMDVoucherProChange change=new EPMDVoucherProChange();
        //動態雙幣別替換
        filters=change.changeFilterByArray(filters);

        return filters;
    }

    public void buildData(DynamicObjectCollection data, DataSet rows, DynamicObjectType dynamicObjectType,Set<String> newSelectFields,Multimap<String, String> map, Map<String, BasedataProp> keyBase, Map<String, Tuple<Set<Object>, Map<Object, DynamicObject>>> collector, List<Runnable> action) {
        ArrayListMultimap multimap= ArrayListMultimap.create();
        while (rows.hasNext()) {
            Row next = rows.next();

            //以唯一键字段加rownum拼接成排序key
            List<String> orderFields= EPMDVoucherHelper.filterUniKeyList;
            // Values are joined with commas and rownum comes last, giving a key such as A,B,10.
            StringJoiner orderStr=new StringJoiner(",");
            for (String orderField : orderFields) {
                orderStr.add(next.getString(orderField));
            }
            orderStr.add(next.getString("rownum"));
            //结果集对象定义
            DynamicObject dynamicObject = buildDynamicObject(next, dynamicObjectType, newSelectFields,  map, keyBase, collector, action);

            // getId reads the built object, so the id can only be set after buildDynamicObject.
            dynamicObject.set("id",EPMDVoucherHelper.getId(dynamicObject));
            // Rows that share a sort key stay together under it, in arrival order.
            multimap.put(orderStr.toString(),dynamicObject);
        }

        List<String> orderList = new ArrayList<>(multimap.keySet());
        //先按唯一键部分按字符串排序，相同时rownum按整数排序
        Collections.sort(orderList,new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Everything before the last comma is the unique-key part and is compared as text;
                // the part after it is rownum and is compared as an integer via D.i. Example:
                // A,B,9 sorts before A,B,10, which plain string order would reverse.
                String pre1=o1.substring(0,o1.lastIndexOf(","));
                String pre2=o2.substring(0,o2.lastIndexOf(","));

                if (!pre1.equals(pre2)) {
                    return pre1.compareTo(pre2);
                }

                int rowNum1= D.i(o1.substring(o1.lastIndexOf(",")+1));
                int rowNum2= D.i(o2.substring(o2.lastIndexOf(",")+1));

                return Integer.compare(rowNum1,rowNum2);
            }
        });

        // Each distinct key's rows are appended in sorted key order, so data ends up grouped by
        // unique key with rownum ascending.
        for (String key : orderList) {
            Collection<DynamicObject> collection=multimap.get(key);
            for (DynamicObject next : collection) {
                data.add(next);
            }
        }

    }


}
