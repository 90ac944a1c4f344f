/*
 * Exports voucher list data from the epdm_voucherdesc entity, whatever entity name the caller
 * passes, by reusing the generic bill-list export. buildSelectFields turns the chosen field keys
 * into select fields through each property's alias and returns that mapping. Before querying,
 * filters and order-by go through EPMDVoucherProChange, and initVoucherRowMap fills voucherRowMap,
 * which permFieldMapping reads to swap a field for its preset row field. Counting and selection by
 * primary key are redirected in the same way, the latter matching on numberrow.
 */
package kd.epm.epdm.business.voucher;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.common.function.IRunnable;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.util.MetadataUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class ExportVoucherService extends ExportBillListService {

    /**
     * Chosen field key to its preset row field (the key plus "row"); null until initVoucherRowMap
     * fills it, and permFieldMapping treats null as no mapping.
     */
    protected Map<String, String> voucherRowMap;

    public ExportVoucherService() {
        super();
    }

    public ExportVoucherService(BillList billList, String expFileName) {
        super(billList,expFileName);
    }

    public Map<String, String> buildSelectFields() {
        EntityType entityType = billList.getEntityType();
        DataEntityPropertyCollection properties = entityType.getProperties();

        // Each entry property's name mapped to the properties of its item type, so entry fields
        // can be looked up by entry name and then by field name.
        Map<String,DataEntityPropertyCollection> collect = properties.stream()
                .filter(EntryProp.class::isInstance)
                .map(EntryProp.class::cast)
                .collect(Collectors.toMap(DynamicProperty::getName, p -> p.getDynamicCollectionItemPropertyType().getProperties()));

        Map<String, String> aliasToPropertyName = MetadataUtil.getAliasToPropertyName("epdm_voucherdesc");
        Map<String,String> fieldKeyRealFieldList=new HashMap<>(listFieldKeys.size());
        for(String fieldKey : listFieldKeys){
            //记录客户选择的原来的key和别名对应后的key的关系，行上的预设字段也一并加入
            String[] split = fieldKey.split("\\.");
            String fieldName = split[0];
            String laseFieldName = split.length>1 ? split[1] : "";
            String alias;
            IDataEntityProperty property = properties.get(fieldName);
            // Because && binds tighter than ||, this matches a top-level property with a non-empty
            // alias or an entry named fieldName whose item field laseFieldName has one; alias
            // holds the alias of the clause that decided.
            if (property!=null && !"".equals(alias = property.getAlias())|| collect.containsKey(fieldName) && !"".equals(alias=collect.get(fieldName).get(laseFieldName).getAlias() ) ){
                // Aliases are upper-cased with Locale.ROOT so the lookup does not depend on the
                // default locale.
                String selectField = aliasToPropertyName.get(alias.toUpperCase(Locale.ROOT));
                selectFields.add(selectField);
                fieldKeyRealFieldList.put(fieldKey,selectField);
            }
            //分录字段
            collect.entrySet().stream().filter(entry-> entry.getValue().containsKey(fieldName)&&!"".equals(entry.getValue().get(fieldName).getAlias())).
                    findFirst().ifPresent(entry->{
                // A bare key naming a field inside any entry is resolved from the first such entry
                // found with a non-empty alias; since this runs after the check above, it replaces
                // that mapping for the same key.
                String aliasRow = entry.getValue().get(fieldName).getAlias();
                String selectField = aliasToPropertyName.get(aliasRow.toUpperCase(Locale.ROOT));
                selectFields.add(selectField);
                fieldKeyRealFieldList.put(fieldKey,selectField);
            });
        }
        return fieldKeyRealFieldList;
    }

    public void doQuery(CellStyle cellStyle, String entityName, SXSSFSheet sheet,
                        Map<String, String> fieldKeyRealFieldMap, IRunnable runBatch) {

        List<QFilter> filters = this.filters;
        String orderBy = billList.getOrderBy();

        EPMDVoucherProChange change=new EPMDVoucherProChange();
        //动態雙幣別替換
        filters=change.changeFilter(filters);
        //替换orderby
        orderBy=change.changeOrderBy(orderBy);
        //替换过滤条件里面的动态预设
        initVoucherRowMap();
        // entityName is not used; the query always runs on epdm_voucherdesc with the changed
        // filters and order-by, and initVoucherRowMap has run first so permFieldMapping sees the
        // current keys.
        doQuery(cellStyle, "epdm_voucherdesc", sheet, fieldKeyRealFieldMap, runBatch, filters,orderBy);
    }

    @Override
    protected int queryCount(String entityName, List<QFilter> qFilters) {

        EPMDVoucherProChange change=new EPMDVoucherProChange();
        //動態雙幣別替換
        qFilters=change.changeFilter(qFilters);

        // Applies the same filter change as doQuery and counts on epdm_voucherdesc regardless of
        // entityName.
        return super.queryCount("epdm_voucherdesc", qFilters);
    }

    protected QFilter getFilterByPrimaryKey(String idProp,Set<Object> selectedPrimaryKeys) {

        // idProp is not used: each key's string form is decoded by EPMDVoucherHelper.idToFilterMap
        // and its numberrow kept; the set drops duplicates, so two keys with one numberrow give
        // one value.
        Set<String> numbers = selectedPrimaryKeys.stream()
                .map(e -> (String) EPMDVoucherHelper.idToFilterMap(e.toString()).get("numberrow"))
                .collect(Collectors.toSet());

        QFilter qFilter = new QFilter("numberrow","in", numbers);
        return qFilter;
    }

    public String getEntityNumber() {
        return "epdm_voucherdesc";
    }

    /**
     * 將動態預設字段轉換成字段名
     */
    protected void initVoucherRowMap(){
        // Both collections must be non-empty, otherwise voucherRowMap keeps its previous value.
        // Example: key amount maps to amountrow only if allPresetFields contains amountrow.
        if (CollectionUtils.isNotEmpty(this.listFieldKeys) && MapUtils.isNotEmpty(this.allPresetFields)) {
            voucherRowMap = this.listFieldKeys.stream()
                    .filter(e -> this.allPresetFields.containsKey(e + "row"))
                    .collect(Collectors.toMap(e -> e, e -> e + "row"));
        }
    }

    /**
     * 將權限字段轉換成動態預設
     */
    @Override
    protected String permFieldMapping(String selectField){

        // Example: if the parent returns amount and voucherRowMap holds amount to amountrow,
        // amountrow is returned; a missing or empty counterpart keeps the parent's result.
        String newSelectField = super.permFieldMapping(selectField);
        String selectFieldRow = null != voucherRowMap ? voucherRowMap.get(newSelectField) : null;
        return StringUtils.isNotEmpty(selectFieldRow) ? selectFieldRow : newSelectField;
    }
}
