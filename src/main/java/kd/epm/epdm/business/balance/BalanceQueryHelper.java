/*
 * Keeps a registry in epml_balance_query of data models offered for ledger queries, each with the
 * entity id its data is read from, and exports a query list for one model. The preset balance
 * model maps to epdm_balance, and any other model's entity id comes from
 * DataModelMetadataOp.gen().
 */
package kd.epm.epdm.business.balance;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelMetadataOp;
import kd.epm.epdm.business.dataperm.BillListServicePermHelper;
import kd.epm.epdm.common.service.ExportBillListService;

public class BalanceQueryHelper {

    public static List<Long> queryAllDatamodelIds() {
        // The id-is-not-null filter matches every row, so this lists all registered models.
        DynamicObjectCollection list = QueryServiceHelper.query("epml_balance_query",
                "datamodel", new QFilter("id", "is not null", null).toArray());
        return list.stream().map(row -> row.getLong("datamodel")).collect(Collectors.toList());
    }

    /**
     * 是否为余额预置模型
     */
    public static boolean isBalanceModel(Long datamodelId) {
        return DataModelPresetEnum.T_EPM_BALANCE.getId().equals(datamodelId);
    }

    /**
     * 保存查询模型
     */
    public static void addQueryDatamodel(Long datamodelId) {
        if (IDUtils.isNotNull(datamodelId)) {
            // The entity id is worked out before the existence check, so gen() runs even when the
            // model is already registered. A null id does nothing.
            String entityId = isBalanceModel(datamodelId) ? "epdm_balance" :
                    new DataModelMetadataOp(datamodelId).gen();

            // A model is stored only once, and an existing row keeps its old entity id.
            if (!QueryServiceHelper.exists("epml_balance_query", new QFilter("datamodel", "=", datamodelId).toArray())) {
                DynamicObject save = BusinessDataServiceHelper.newDynamicObject("epml_balance_query");
                save.set("datamodel", datamodelId);
                save.set("entityid", entityId);
                save.set("creator", RequestContext.get().getCurrUserId());
                SaveServiceHelper.save(new DynamicObject[] {save});
            }
        }
    }

    /**
     * 删除保存的查询模型
     */
    public static void delQueryDatamodel(Long datamodelId) {
        if (IDUtils.isNotNull(datamodelId)) {
            DeleteServiceHelper.delete("epml_balance_query", new QFilter("datamodel", "=", datamodelId).toArray());
        }
    }

    /**
     * 获取实体ID
     */
    public static String queryDatamodelEntityId(Long datamodelId) {
        DynamicObject dyn = QueryServiceHelper.queryOne("epml_balance_query", "datamodel,entityid",
                new QFilter("datamodel", "=", datamodelId).toArray());
        // Returns null when the model is not registered.
        return (null != dyn) ? dyn.getString("entityid") : null;
    }

    public static void export(BillList billList, Long dataModelId, Consumer<QFilter[]> dealQFilter) {
        ExportBillListService service =
                new ExportBillListService(billList, ResManager.loadKDString("台账查询导出", "BalanceQueryHelper_2", "epm-epml-business", new Object[0]));
        service.setDataModelId(dataModelId);
        List<QFilter> filters = service.getFilters();

        // The caller gets a new array holding the service's QFilter objects, so only changes to
        // those objects take effect. The permission filter is added afterwards, and then data is
        // queried and exported.
        dealQFilter.accept(filters.toArray(new QFilter[0]));
        BillListServicePermHelper.setPermQfilter(service, dataModelId);
        service.queryData(() -> {});
        service.export();
    }
}
