/*
 * Opens or closes one period for a set of accounting organizations, which are first expanded by a
 * range code into related organizations. doSetting loads the existing epml_periodsetting rows for
 * those organizations and that period. It updates rows whose status differs, creates rows for
 * organizations that have none, and builds one log row for each organization it changes. Setting
 * rows are written inside a TXUtils.requiresNew block, and the logs are inserted through LogORM
 * after it. cleanRecord deletes every setting row of the given organizations. SettingRange maps
 * integer codes to RangeEnum values.
 */
package kd.epm.epdm.business.period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeLogEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.common.enums.OperationTypeEnum;
import kd.epm.epdm.common.enums.PeriodDatastatusEnum;

/**
 * 期间设置助手：按核算组织范围打开/关闭期间并记录日志
 */
public class PeriodSettingHelper {

    public static PeriodSettingHelper get() {
        return new PeriodSettingHelper();
    }

    public void doSetting(boolean open, int range,
                          Collection<Long> accountorgIds, Long periodId, Long periodoutlineId, Long periodtypeId) {

        // An unknown range code falls back to ONLY through SettingRange.get.
        DynamicObjectCollection allChildrenDyns = AccountOrgHelper.get().queryByRange(accountorgIds, SettingRange.get(range).getRangeEnum());
        // Collectors.toMap throws if the same organization id appears twice.
        Map<Long, String> allChildrenIds = allChildrenDyns.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("number")));

        QFilter filter = new QFilter("accountorg", "in",allChildrenIds.keySet());
        filter.and("period", "=", periodId);
        DynamicObject[] existList = BusinessDataServiceHelper.load("epml_periodsetting",
                "id,modifier,modifytime,datastatus,accountorg",
                filter.toArray());

        // Keyed by organization; two setting rows for one organization and period would make toMap
        // throw.
        Map<Long, DynamicObject> existMap = Arrays.stream(existList).collect(Collectors.toMap(e -> e.getLong("accountorg_id"), e -> e));

        String datastatus = open ? PeriodDatastatusEnum.OPEN.getCode() : PeriodDatastatusEnum.CLOSE.getCode();
        OperationTypeEnum optype = open ? OperationTypeEnum.OPEN_PERIOD : OperationTypeEnum.CLOSE_PERIOD;

        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        List<DynamicObject> updateList = new ArrayList<>(existList.length);
        // The existing rows are limited to organizations in allChildrenIds, so this capacity is
        // never negative.
        List<DynamicObject> saveList = new ArrayList<>(allChildrenIds.size()-existList.length);
        List<DynamicObject> logList = new ArrayList<>(allChildrenIds.size());

        MainEntityType settingType = EntityMetadataCache.getDataEntityType("epml_periodsetting");
        MainEntityType logType = EntityMetadataCache.getDataEntityType("epml_periodsettinglog");
        for(Map.Entry<Long, String> entry : allChildrenIds.entrySet()){
            Long orgId = entry.getKey();
            DynamicObject dyn = existMap.get(orgId);
            if(null != dyn){
                // Organizations already in the target status get no update and no log row.
                if(datastatus.equals(dyn.getString("datastatus"))){
                    continue;
                }
                updateList.add(dyn);
            }else{
                dyn = new DynamicObject(settingType);
                dyn.set("periodtype", periodtypeId);
                dyn.set("periodoutline", periodoutlineId);
                dyn.set("period", periodId);
                dyn.set("accountorg", orgId);
                dyn.set("accountorgnumber", entry.getValue());
                saveList.add(dyn);
            }

            // Status, modifier and time are set on both updated rows and new rows.
            dyn.set("datastatus", datastatus);
            dyn.set("modifier", userId);
            dyn.set("modifytime", now);

            DynamicObject log = new DynamicObject(logType);
            log.set(EpdmDbeLogEnum.username.s(), RequestContext.get().getUserName());
            log.set(EpdmDbeLogEnum.opname.s(), optype.getOpKey());
            log.set(EpdmDbeLogEnum.opdesc.s(), null);
            log.set(EpdmDbeLogEnum.opdate.s(), now);
            log.set("period", periodId);
            log.set("accountorg", orgId);
            log.set("datastatus", datastatus);
            logList.add(log);
        }

        // Updates and inserts are issued only when their lists are non-empty.
        TXUtils.requiresNew(tx->{
            if(CollectionUtils.isNotEmpty(updateList)){
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
            }

            if(CollectionUtils.isNotEmpty(saveList)){
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
            }
        });

        // Runs after the save block, so a save that throws leaves no log rows.
        LogORM.create().insert(logList);
    }

    /**
     * 清除指定核算组织的期间设置记录
     *
     * @param accountOrgIds 核算组织ID
     */
    public void cleanRecord(Collection<Long> accountOrgIds) {
        QFilter filter = new QFilter("accountorg", "in", accountOrgIds);
        DeleteServiceHelper.delete("epml_periodsetting", filter.toArray());
    }

    /**
     * 期间设置的组织范围
     */
    public enum SettingRange{
        ONLY(1, RangeEnum.ONLY),
        DIRECTSUB(2, RangeEnum.DIRECTSUB),
        ALL(3, RangeEnum.ALL);


        private SettingRange(int code, RangeEnum rangeEnum){
            this.code = code;
            this.rangeEnum = rangeEnum;
        }

        private int code;

        private RangeEnum rangeEnum;

        public int getCode() {
            return code;
        }

        public RangeEnum getRangeEnum(){
            return rangeEnum;
        }

        /**
         * Linear search over the three constants; any unmatched code, such as 0 or 4, returns
         * ONLY.
         */
        public static SettingRange get(int code){
            SettingRange[] values = SettingRange.values();
            for(SettingRange type : values){
                if(type.getCode() == code){
                    return type;
                }
            }
            return SettingRange.ONLY;
        }

    }
}
