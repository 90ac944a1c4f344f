/*
 * Changes the step2 column list of DIDataQueryService for the extended products. The single-metric
 * and text-field "_s" columns are left out, and metric target columns can be fed from another
 * attribute through mappings of type "5". Other steps and request building are inherited.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

public class DIExDataQueryService extends DIDataQueryService{

    @Override
    public List<String> getColumnNamesStep2(DBRoute dbRoute, Long executeId, String tableName) {
        List<String> columnNames = getColumnNames(dbRoute, tableName);
        DynamicObject scheme = getScheme(executeId);
        long schemeid = scheme.getLong("id");
        Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, schemeid);
        List<String> resList = new ArrayList<>(16);
        resList.add("fmatchingstatus");
        // 获取方案的应用与模型
        String app = scheme.getString("app");
        Long model = scheme.getLong("model");
        Long busmodel = scheme.getLong("busmodel");

        // 获取指标
        Map<String, Map<String,Object>> allDimAttrMap = (Map) DIIntegrationUtil.getAllDimPair(app,model,busmodel).p2;
        Map<String, Set<String>> dimAndExtendAttr = DIIntegrationUtil.getDimAndExtendAttr(allDimAttrMap);

        Set<String> metricSet = dimAndExtendAttr.get("metricSet");

        QFilter schemeQf = new QFilter("scheme","=",schemeid);
        QFilter typeQf = new QFilter("mappedtype","=","5");
        // Each mapping number must be exactly "dim-attr" with one part on each side, and dim must
        // be a metric of the scheme's model; all other rows are skipped.
        DynamicObjectCollection dims = QueryServiceHelper.query("epdm_didimmap", "number",new QFilter[]{schemeQf,typeQf});
        for(DynamicObject object:dims){
            String number = object.getString("number");
            String[] numberSplit = number.split("-");
            if(numberSplit.length != 2){
                continue;
            }
            String dim = numberSplit[0];
            String attr = numberSplit[1];

            String[] dimSplit = dim.split(",");
            String[] attrSplit = attr.split(",");
            if(dimSplit.length != 1 || attrSplit.length != 1){
                continue;
            }
            if(!metricSet.contains(dim)){
                continue;
            }
            // For number "amt-cur", the target column famt_t is removed and "fcur_s as famt_t" is
            // added. buildDataSql splits this so that fcur_s is read under the name famt_t.
            String dimlow = dimSplit[0].toLowerCase();
            String attrlow = attrSplit[0].toLowerCase();
            // 删除度量列，使用这列普通成员替换
            ((List)fieldList.p2).remove("f"+dimlow+"_t");
            ((List)fieldList.p2).add("f" + attrlow +"_s as f" + dimlow+"_t");
        }


        // The final order is fmatchingstatus, both mapping lists with the replacements, then fmsg
        // and fidnew.
        resList.addAll((Collection) fieldList.p1);
        resList.addAll((Collection) fieldList.p2);
        resList.add("fmsg");
        resList.add("fidnew");
        return resList;
    }
}
