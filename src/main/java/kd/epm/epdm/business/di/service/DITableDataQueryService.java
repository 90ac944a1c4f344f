/*
 * Lists the intermediate-table columns shown in the third query step of a table integration. The
 * list is fidnew, then the mapped dimension columns with aggregated fields dropped, then one
 * "_sum" column per aggregated field, then fmsg and folapstatus.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 表查询服务
 *
 */
public class DITableDataQueryService extends DIDataQueryService{

    @Override
    protected List<String> getColumnNamesStep3(DBRoute dbRoute, Long executeId, String tableName) {
        List<String> columnNames = getColumnNames(dbRoute, tableName);
        DynamicObject scheme = getScheme(executeId);
        Pair<List<String>,List<String>> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id"));

        List<String> aggrFieldList = DIIntegrationUtil.getSchemeParamValueList(scheme, DIContextParam.AGGR_FIELD_LIST);
        List<String> resList = new ArrayList<>(20);
        resList.add("fidnew");
        // 聚合过滤(是维度但是也是聚合字段则过滤)
        resList.addAll(filterDimFieldList(fieldList.p2,aggrFieldList));

        // Each aggregated field is shown through its total column, for example amount →
        // famount_sum. This replaces the famount_t column filtered out above.
        for(String aggrField : aggrFieldList){
            resList.add("f"+aggrField+"_sum");
        }

        resList.add("fmsg");
        resList.add("folapstatus");
        return resList;
    }

    private List<String> filterDimFieldList(List<String> dimList,List<String> aggrFieldList) {

        // With no aggregated fields, the input list itself is returned unchanged.
        if(CollectionUtils.isEmpty(aggrFieldList)){
            return dimList;
        }

        List<String> filterList = new ArrayList<>();
        for (String dim : dimList){
            // Strips the leading "f" and the trailing "_t", so "famount_t" gives "amount", which
            // is compared with the bare aggregate names.
            String aggrField = dim.substring(1,dim.length()-2);
            if(!aggrFieldList.contains(aggrField)){
                filterList.add(dim);
            }
        }
        return filterList;
    }

}
