/*
 * Reads and writes rows of the epml_balance_computelog entity, one per organization per
 * computation. A run first calls existComputingOrg to refuse organizations whose logs are still in
 * status A or B, then initLog inserts rows in status A and returns their ids, and updateLog later
 * moves those ids to new statuses and stores record counts, error text or a refreshed submitinfo.
 * queryLogs and isLatestLog read rows back for display and for checking that a task is still the
 * newest for its organization and period.
 */
package kd.epm.epdm.business.balance;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @Description 余额计算日志工具类:用于保存和更新余额计算记录
 */
public class BalanceComputeLogHelper {

    /**
     * Returns a message naming organizations with logs in status A or B, or an empty Optional when
     * none match. The query is capped at 10 rows, so at most 10 numbers are listed, and the set
     * drops repeats, e.g. two running logs for org "X" yield just "X".
     */
    public static Optional<String> existComputingOrg(Collection<Long> accountorgIds) {
        int count = 10;
        // 查询计算中记录
        QFilter filter = new QFilter("accountorg", "in", accountorgIds);
        filter.and("status", "in", Lists.newArrayList(EPMDBalanceConstant.ComputeStatus.A.getCode(),
                EPMDBalanceConstant.ComputeStatus.B.getCode()));
        DynamicObjectCollection existlog =
                QueryServiceHelper.query("epml_balance_computelog", "orgnumber", filter.toArray(), null, count);
        Set<String> orgNumbers = existlog.stream()
                .map(e -> e.getString("orgnumber")).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(existlog)) {
            return Optional.of(String.format(ResManager.loadKDString("存在计算中的组织：%s。", "BalanceComputeLogHelper_1", "epm-epml-business"), String.join(",",orgNumbers)));
        }
        return Optional.empty();
    }

    /**
     * 创建日志
     */
    public static Map<String,Long> initLog(Collection<BalanceComputeOrgBean> orgList, Long periodtypeId, Long periodoutlineId,
                                           Long periodId, Long progress, long planId) {
        Map<String,Long> logIds = new HashMap<>(orgList.size());
        List<DynamicObject> dyns = new ArrayList<>(orgList.size());
        int index = 0;
        // One id per bean, taken in iteration order through index, so the id stored on a row
        // matches the one returned for that org.
        long[] ids = ID.genLongIds(orgList.size());
        for (BalanceComputeOrgBean org : orgList) {
            long id = ids[index];
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("epml_balance_computelog");
            dyn.set("id", id);
            dyn.set("periodtype", periodtypeId);
            dyn.set("periodoutline", periodoutlineId);
            dyn.set("period", periodId);
            dyn.set("accountorg", org.getOrgId());
            // The whole bean is serialized as JSON, so later readers of submitinfo see every bean
            // field as it was at this moment.
            dyn.set("submitinfo", JSONUtils.toString(org));
            dyn.set("batchno", org.getBatchno());
            dyn.set("status", EPMDBalanceConstant.ComputeStatus.A.getCode());
            dyn.set("delstatus", EPMDBalanceConstant.ComputeStatus.A.getCode());
            dyn.set("progress", progress);
            dyn.set("orgnumber", org.getOrgNumber());
            dyn.set("biztype", org.getBiztype());
            dyn.set("plan", planId);
            index++;
            // Keyed by org number: if two beans share a number, both rows are saved but the map
            // keeps only the later id.
            logIds.put(org.getOrgNumber(), id);
            dyns.add(dyn);
        }
        // All rows are saved in one call after the loop.
        SaveServiceHelper.save(dyns.toArray(new DynamicObject[dyns.size()]));
        return logIds;
    }

    public static void updateLog(Collection<Long> logIds, EPMDBalanceConstant.ComputeStatus status, EPMDBalanceConstant.ComputeStatus delStatus, String errorinfo, Long record) {
        // Same as the full overload with no bean, so submitinfo keeps its stored value.
        updateLog(logIds, status, delStatus, errorinfo, record, null);
    }

    public static void updateLog(Collection<Long> logIds, EPMDBalanceConstant.ComputeStatus status, EPMDBalanceConstant.ComputeStatus delStatus, String errorinfo, Long record, BalanceComputeOrgBean org) {
        // Ids that match no row are simply absent from the loaded array and get no update.
        DynamicObject[] logs = BusinessDataServiceHelper.load("epml_balance_computelog", "id,modifier,modifytime,status,delStatus,record,errorinfo,submitinfo", new QFilter("id", "in", logIds).toArray());
        for (DynamicObject log : logs) {
            log.set("modifier", RequestContext.get().getCurrUserId());
            log.set("modifytime", new Date());
            // A null status, delStatus or record leaves that field as stored, so callers can
            // change one field at a time.
            if (null != status) {
                log.set("status", status.getCode());
            }
            if (null != delStatus) {
                log.set("delStatus", delStatus.getCode());
            }
            if (null != record) {
                log.set("record", record);
            }
            if (StringUtils.isNotEmpty(errorinfo)) {
                // Text is cut to its first 1900 characters, e.g. a 2500-character stack trace
                // keeps characters 0 to 1899; empty or null text leaves the old errorinfo.
                log.set("errorinfo", errorinfo.length() > 1900 ? errorinfo.substring(0, 1900) : errorinfo);
            }

            if (null != org) {
                log.set("submitinfo", JSONUtils.toString(org));
            }
        }
        SaveServiceHelper.save(logs);
    }

    public static DynamicObjectCollection queryLogs(QFilter filter) {
        return QueryServiceHelper.query("epml_balance_computelog",
                "periodtype.number,period.number," +
                        "accountorg,orgnumber," +
                        "status,submitinfo,id,progress",
                filter.toArray());
    }

    /**
     * Matches on org number, period number and batch number together.
     */
    public static DynamicObjectCollection queryLogs( String period, String entity, String batchno) {
        QFilter filter = new QFilter("orgnumber", "=", entity).and("period.number", "=", period);
        filter.and("batchno","=",batchno);
        return queryLogs(filter);
    }

    /**
     * 判断当前任务日志是否是最新的
     */
    public static boolean isLatestLog(DynamicObject curlog) {
        // Precondition: curlog must carry progress, accountorg and a loaded period object, or this
        // throws on null.
        Long progress= curlog.getLong("progress");
        Long accountorgId= curlog.getLong("accountorg");
        Long periodId = curlog.getDynamicObject("period").getLong("id");
        // Looks across every log for this org and period, whatever its status, and takes the
        // highest progress. Example: rows with progress 3 and 5 and curlog at 3 give false; curlog
        // at 5 gives true.
        QFilter filter =new QFilter("accountorg","=",accountorgId).and("period","=",periodId);
        DynamicObjectCollection list = QueryServiceHelper.query("epml_balance_computelog",
                "progress",filter.toArray(), "progress desc",1);
        return CollectionUtils.isNotEmpty(list) && progress.equals(list.get(0).getLong("progress"));
    }

}
