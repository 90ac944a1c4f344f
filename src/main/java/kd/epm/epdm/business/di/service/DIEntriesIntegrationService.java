/*
 * Runs the dimension-mapping integration for the entries product on top of
 * AbstractDIIntegrateService, reading rows with DIEntriesDataProvider and writing them with a
 * fresh DIEntriesOutput. matchRow matches each source row against mapping rows and fills target
 * columns named "<dim>_t" into a map. matchOtherMapping then runs the inherited simple-mapping and
 * match-result steps on the resulting maps. The dimension list is the model's dimensions plus
 * extra columns of the scheme's extension table, and the same list drives the check-table columns.
 * Data checks, sum handling and clearing do nothing here, and getValueItem returns null.
 */
package kd.epm.epdm.business.di.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epdm.business.di.ctx.DICompare;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.DIMappedRow;
import kd.epm.epdm.business.di.ctx.DIMappedRowSrc;
import kd.epm.epdm.business.di.ctx.DIMappedRowTar;
import kd.epm.epdm.business.di.ctx.IDataSet;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.output.DIEntriesOutput;
import kd.epm.epdm.business.di.output.DIIOutput;
import kd.epm.epdm.business.di.provider.DIEntriesDataProvider;
import kd.epm.epdm.business.di.provider.IDIDataProvider;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;

public class DIEntriesIntegrationService extends AbstractDIIntegrateService {

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,DIEntriesIntegrationService.class);

    public DIEntriesIntegrationService(DIIIntegrateContext ctx) {
        super(ctx);
    }

    /**
     * 输出数据
     */
    @Override
    protected void outputData() {
        getOutput().output();
    }

    @Override
    protected DIIOutput getOutput() {
        return new DIEntriesOutput(_ctx);
    }

    @Override
    protected IDIDataProvider<IDataSet<IRow>> getDataProvider() {
        return new DIEntriesDataProvider(_ctx);
    }

    @Override
    protected void checkData(List<Map<String, Object>> matchData) {
    }

    @Override
    protected List<Map<String, Object>> matchOtherMapping(Map<String, Object> originalMap, List<String> allDims, IRow row) {
        List<Map<String, Object>> targetMapList = fillSimpleMapping(originalMap, allDims, row);
        for(Map<String, Object> targetMap :targetMapList) {
            fillMatchResult(targetMap, allDims);
        }
        return targetMapList;
    }

    /**
     * A mapping row matches only if every source condition holds. The row value becomes text (null
     * as "", a Date through DateTimeUtils.format), and an empty value counts as "*". A "*" in the
     * mapping accepts any value, while an empty row value against a specific mapping value is a
     * mismatch; otherwise DICompare.isMatch decides.
     */
    @Override
    protected boolean matchRow(IRow r, DIMappedRow mappedRow, Map<String, Object> targetMap) {
        String starTar = "";
        for (DIMappedRowSrc src : mappedRow.getSrcMappedRow()) {
            String srcKey = src.getKey();
            Object valueObj = r.get(srcKey);
            String v = valueObj == null ? "" : valueObj instanceof Date ? DateTimeUtils.format((Date) valueObj, null, null, null) : valueObj.toString();

            if (StringUtils.isEmpty(v)) {
                v = "*";
            }
            if ("*".equals(src.getValue().get(0)) || "*".equals(v)) {
                if ("*".equals(src.getValue().get(0)) || !"*".equals(v)) {
                    starTar = "*".equals(v) ? "" : v;
                    continue;
                }
                return false;
            }
            if (!DICompare.isMatch(src, v)) {
                return false;
            }
        }
        Long mappingId = 0L;
        Long mappingDimId = 0L;
        // Target columns already set by an earlier mapping row are kept, so the first matching row
        // wins per dimension. A "*" target copies the row's value of the column named by the
        // lowercased dimension. "IGNORE" is still stored as the value, and it also appends a
        // message to "msg", cut to 2000 characters.
        for (DIMappedRowTar tar : mappedRow.getTarMappedRow()) {
            String dimNum = tar.getKey();
            String tarLowerNum = dimNum.toLowerCase() + "_t";
            if (targetMap.get(tarLowerNum) != null) {
                continue;
            }
            mappingId = mappedRow.getId();
            mappingDimId = mappedRow.getDimId();

            String value = tar.getValue();

            if ("*".equals(value)) {
                targetMap.put(tarLowerNum, r.get(dimNum.toLowerCase()));
                continue;
            } else if ("IGNORE".equalsIgnoreCase(value)) {
                String msg = (String)targetMap.getOrDefault("msg","");
                msg += String.format(ResManager.loadKDString("目标“%s维度”成员为IGNORE。",
                        "EPDMDIIntegrationService_13", "epm-epml-business", new Object[0]), dimNum);
                targetMap.put("msg",msg.length() > 2000 ? msg.substring(0,2000) : msg);

            }
            targetMap.put(tarLowerNum, value);
        }
        // The mapping is recorded as "id-dimId" in the "mappingid" set only when this row filled
        // at least one target column.
        if(mappingId != 0L) {
            Set<String> mid = (Set<String>)targetMap.getOrDefault("mappingid",new HashSet<>());
            mid.add(mappingId+"-" + mappingDimId);
            targetMap.put("mappingid", mid);
        }
        return true;
    }

    @Override
    protected List<String> getAllDimSpeOrder() {
        // Reads the scheme's extension table and database. Each table column that is neither among
        // the lowercased model dimensions nor f_sys_primary is then appended, so a column fremark
        // that is not a dimension lands after the dimensions.
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "extendstable, database",
                new QFilter[]{new QFilter("id","=",_ctx.getSchema().p1)});
        String tableNumber = scheme.getString("extendstable");
        String dataBase = scheme.getString("database");
        List<FieldInfo> fields = DIIntegrationUtil.getFieldInfo(new DBRoute(dataBase), tableNumber);
        List<String> allDim = DIIntegrationUtil.getAllDim(_ctx.getApp(), _ctx.getModel().p1, _ctx.getBusModel().p1);
        List<String> ignoreDim = Lists.newArrayList("f_sys_primary");
        // 原表中不属于维度且未被忽略的列追加到维度列表
        List<String> allDimLower = allDim.stream().map(String::toLowerCase).collect(Collectors.toList());
        for (FieldInfo fieldInfo : fields) {
            String fieldInfoName = fieldInfo.getFieldName();
            if (allDimLower.contains(fieldInfoName) || ignoreDim.contains(fieldInfoName)) {
                continue;
            }
            allDim.add(fieldInfoName);
        }
        return allDim;

    }

    @Override
    protected List<String> getAllNeedTarDim() {
        return allDim;
    }

    @Override
    protected Set<String> getAllTarDimLow() {
        Set<String> allTarDim = _ctx.getAllTarDim();
        return allTarDim.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }

    @Override
    protected IValueItem getValueItem(DataSet dataSet, Row row) {
        return null;
    }

    /**
     * Each dimension contributes its lowercased name plus "_t", followed by the fixed bookkeeping
     * columns.
     */
    @Override
    protected List<String> getCheckTableField() {
        List<String> fields = new ArrayList<>(20);
        allDim.forEach(dim -> fields.add(dim.toLowerCase()+"_t"));
        fields.add("idnew");
        fields.add("impid");
        fields.add("matchingstatus");
        fields.add("msg");
        fields.add("executeid");
        fields.add("traceid");
        fields.add("olapstatus");
        return fields;
    }


    @Override
    protected void handleSums() {

    }

    @Override
    protected void clearData() {

    }

}
