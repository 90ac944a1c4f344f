/*
 * Maintains the initialization period for each organization and period type in epml_balance_initp.
 * After a ledger batch is stored, saveBalanceInitPeriod groups the batch's epdm_balance rows by
 * organization and period type, drops periods with no known period id, and orders the rest by id
 * from highest down. It then writes the first of them to an existing row or a new one. The manual
 * path, save, creates rows for an organization range or changes one row's period, and refuses the
 * change when ledger data already exists for the old period. queryOrgByRange, getPreset and the
 * isOrg checks read the balance model's fentity preset to decide whether the organization list is
 * expanded through the accounting-organization hierarchy.
 */
package kd.epm.epdm.business.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.period.PeriodHelper;
import kd.epm.epdm.business.period.PeriodSettingHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.service.EPDMDBService;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 台账初始化期间
 */
public class BalanceInitPeriodHelper {
    private static final Log log = LogFactory.getLog(BalanceInitPeriodHelper.class);

    /**
     * 台账数据入库时，维护初始化期间：
     * 往 epml_balance_initp表新增或更新，字段：组织(entity)+期间类型(periodtype)+初始化期间(period)
     *   entityPeriods: K:组织+期间类型 - V:期间列表
     *   periodtype + period - Long-id
     */
    public static void saveBalanceInitPeriod(String batchno) {
        // A blank batch number ends the call with nothing read or written.
        if (StringUtils.isEmpty(batchno))
            return;

        Set<String> entitys = new HashSet<>(16);
        Set<String> periodtypes = new HashSet<>(8);
        Set<String> periodAndTypes = new HashSet<>(16);
        // These are filled while the batch is read. The organization and period-type sets drive
        // the later lookup of existing rows, periodAndTypes holds "period,periodtype" keys for the
        // id lookup, and entityPeriods maps each organization and period-type pair to its periods.
        MultiKeyMap entityPeriods = new MultiKeyMap();

        // 1. 查询 台账明细表 批次号对应的组织和期间、期间类型
        String selectFields = String.join(",", "entity", "periodtype", "period");
        QFilter filter = new QFilter("batchno", "=", batchno);
        // 组织 + 期间类型 - 期间列表(未排序)
        try (DataSet dataSet = EPDMDBService.getBalance().queryDataSet(BalanceInitPeriodHelper.class.getName(),
                "epdm_balance", selectFields, filter.toArray(), null, 0, Integer.MAX_VALUE, true)) {
            // distinct() drops repeated organization, period type and period rows, so each period
            // enters a pair's list once. The list for a pair is created on the pair's first row.
            dataSet.distinct().forEach(row -> {
                String entityId = row.getString("entity");
                String periodType = row.getString("periodtype");
                List<String> periodList = (List) entityPeriods.get(entityId, periodType);
                if (null == periodList) {
                    periodList = new ArrayList<>();
                    entityPeriods.put(entityId, periodType, periodList);
                }
                periodList.add(row.getString("period"));
                periodtypes.add(periodType);
                entitys.add(entityId);
                // The key joins period and type with a comma, the same form that removePeriods and
                // sortPeriods look up.
                periodList.forEach(period -> periodAndTypes.add(String.join(",", period, periodType)));
            });
        }

        if (entityPeriods.size() == 0) // 该批次没有数据，不处理了
            return;

        // 获取所有的期间entry, 排序用
        Map<String, Long> periodIds = PeriodHelper.get().queryPeriodIdByNumber(periodAndTypes);
        log.info("periodIds:" + periodIds.toString());

        List<DynamicObject> updateDyns = new ArrayList<>(16);
        List<DynamicObject> saveDyns = new ArrayList<>(16);

        // 2. 查询 初始化期间表(epml_balance_initp) 对应的组织和期间
        QFilter filter1 = new QFilter("entity", "in", entitys).and("periodtype", "in", periodtypes);
        selectFields = String.join(",", "id", "modifier", "modifytime", "entity", "periodtype", "period");
        // The filter pairs every organization with every period type, so rows can load whose pair
        // was not in the batch. Their list lookup yields null, and they are skipped below.
        DynamicObject[] existDyns = BusinessDataServiceHelper.load("epml_balance_initp", selectFields, filter1.toArray());
        // 3. 更新
        long modifier = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // 3.1 更新已存在的数据
        for (DynamicObject dyn : existDyns) {
            String entity = dyn.getString("entity");
            String periodtype = dyn.getString("periodtype");
            List<String> periods = (List) entityPeriods.get(entity, periodtype);
            // Periods with no id are dropped first so the sort never meets a missing key. If
            // nothing is left, the row is not updated, and the insert loop skips the pair for the
            // same reason.
            removePeriods(periods, periodIds, periodtype);
            if (CollectionUtils.isNotEmpty(periods)) {
                sortPeriods(periods, periodIds, periodtype);
                // After the descending sort the first entry is the period with the highest id; for
                // example, periods with ids 5 and 9 give the one with id 9. The stored period is
                // replaced without being compared with the old value.
                dyn.set("period", periods.get(0)); // 期间
                dyn.set("modifier", modifier);
                dyn.set("modifytime", now);
                updateDyns.add(dyn);
                // Removing the pair keeps the insert loop from adding a second row for it. A
                // second existing row for the same pair then finds no list and is skipped.
                entityPeriods.removeMultiKey(entity, periodtype); // 剩下的新增
            }
        }
        // 3.2 新增
        for(Object okey : entityPeriods.keySet()) {
            MultiKey mkey = (MultiKey) okey;
            String periodtype = (String) mkey.getKeys()[1];
            // Key 0 is the organization and key 1 the period type, the order used by put above.
            List<String> periods = (List) entityPeriods.get(mkey.getKeys()[0], mkey.getKey(1));
            removePeriods(periods, periodIds, periodtype);
            if (CollectionUtils.isNotEmpty(periods)) {
                sortPeriods(periods, periodIds, periodtype);
                // New rows get only organization, period type and period; modifier and modify time
                // are set just on updated rows.
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("epml_balance_initp");
                dyn.set("entity", mkey.getKeys()[0]);
                dyn.set("periodtype", periodtype);
                dyn.set("period", periods.get(0));
                saveDyns.add(dyn);
            }
        }
        // Updates run before inserts inside the TXUtils.requiresNew callback, and each write is
        // skipped when its list is empty.
        TXUtils.requiresNew(tx -> {
            if (CollectionUtils.isNotEmpty(updateDyns))
                SaveServiceHelper.update(updateDyns.toArray(new DynamicObject[updateDyns.size()]));
            if (CollectionUtils.isNotEmpty(saveDyns))
                SaveServiceHelper.save(saveDyns.toArray(new DynamicObject[saveDyns.size()]));
        });
    }

    /**
     * Removes, in place, periods whose "period,periodtype" key has no id in periodIds; a null list
     * is ignored. Callers run it before sortPeriods so the comparator finds an id for every
     * period.
     */
    public static void removePeriods(List<String> periods, Map<String, Long> periodIds, String periodtype) {
        if (null != periods && StringUtils.isNotEmpty(periodtype)) // 如果期间类型没有值，不需要过滤无效期间
            periods.removeIf(period -> null == periodIds.get(String.join(",", period, periodtype)) );
    }

    /**
     * Sorts in place by period id, highest first, so index 0 holds the highest id. The list must
     * not be null. With a blank period type the insertion order is kept, so the caller's first
     * element is then simply the first one collected.
     */
    public static void sortPeriods( List<String> periods, Map<String, Long> periodIds, String periodtype ) {
        if (StringUtils.isNotEmpty(periodtype)) { // 如果期间类型没有值，不需要排序
            periods.sort(Comparator.comparing((String period) -> periodIds.get(String.join(",", period, periodtype))).reversed());
        }
    }

    /**
     * 查询设置了期间的组织
     */
    public static Set<String> queryInitPeriodEntity(String period, String periodtype, Collection<String> entitys) {
        // Returns the distinct organizations in entitys that have a row with exactly this period.
        // A blank period type leaves out the type condition, so rows of any type match.
        QFilter filter = new QFilter("entity", "in", entitys);
        if (StringUtils.isNotEmpty(periodtype))
            filter.and("periodtype", "=", periodtype);
        filter.and("period", "=", period);

        DynamicObjectCollection list = QueryServiceHelper.query("epml_balance_initp", "entity", filter.toArray());
        return list.stream().map(row -> row.getString("entity")).collect(Collectors.toSet());
    }

    /**
     * @param entitys 适用组织|范围
     * @param orgRange 组织|范围
     */
    public static void save(Long id, String period, List<String> entitys, int orgRange) {
        if (IDUtils.isNull(id)) {
            // For new records, the organization list is first expanded by range and deduplicated.
            entitys = queryOrgByRange(entitys, orgRange);
            // 校验数据重复性
            QFilter filter = new QFilter("entity", "in", entitys).and("periodtype", "=", "");
            DynamicObject[] list = BusinessDataServiceHelper.load("epml_balance_initp", "id,entity,period,modifier,modifytime" ,filter.toArray());

            // If several rows share an organization, the merge keeps the first.
            Map<String, DynamicObject> exisits = Arrays.stream(list)
                    .collect(Collectors.toMap(row -> row.getString("entity"), row -> row, (first, second) -> first));

            List<DynamicObject> addNews = new ArrayList<>(entitys.size());
            for(String entity : entitys) {
                DynamicObject existing = exisits.get(entity);
                // An organization that already has such a row is skipped rather than updated, so
                // its period stays as it was.
                if (null == existing) {
                    DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("epml_balance_initp");
                    dyn.set("entity", entity);
                    dyn.set("period", period);
                    addNews.add(dyn);
                }
            }
            if (CollectionUtils.isNotEmpty(addNews))
                SaveServiceHelper.save(addNews.toArray(new DynamicObject[0]));
        }
        else {
            // When editing, the period may change only while no ledger row exists for the
            // organization and the old period; an unchanged period saves nothing.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "epml_balance_initp");
            String entity = dyn.getString("entity");
            String oldPeriod = dyn.getString("period");

            if (!Objects.equals(period, oldPeriod)) {
                if (hasBalanceData(entity, oldPeriod))
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("组织“%1$s”的初始化期间“%2$s”已存在余额数据，不允许修改。", "BalanceInitPeriodHelper_1", "epm-epml-business", new Object[0]),
                                    entity, oldPeriod));
                dyn.set("period", period);
                SaveServiceHelper.save(new DynamicObject[]{dyn});
            }
        }
    }

    public static List<String> queryOrgByRange(List<String> entitys, int orgRange) {
        PeriodSettingHelper.SettingRange range = PeriodSettingHelper.SettingRange.get(orgRange);
        EPDMDataModelPreset entityPreset = getPreset("fentity");
        // Expansion happens only when the range is not ONLY and the fentity preset references
        // epml_accountorg. The given numbers are resolved to accounting-organization ids, and the
        // list becomes the numbers of all organizations that queryByRange returns for that range;
        // otherwise the input list is kept.
        if (range != PeriodSettingHelper.SettingRange.ONLY && isOrgByRange(entityPreset)
                && "epml_accountorg".equals(entityPreset.getRef())) {
            Set<Long> accountorgIds = AccountOrgHelper.get().queryAccountorgIdNumber(entitys, null).keySet();
            DynamicObjectCollection allChildrenDyns = AccountOrgHelper.get().queryByRange(accountorgIds, range.getRangeEnum());
            entitys = allChildrenDyns.stream()
                    .map(row -> row.getString("number"))
                    .collect(Collectors.toList());
        }
        // Duplicates are removed keeping first-seen order, and an empty list is returned as given.
        if (CollectionUtils.isNotEmpty(entitys))
            entitys = entitys.stream().distinct().collect(Collectors.toList());
        return entitys;
    }

    public static boolean hasBalanceData(String entity, String period) {
        boolean hasData = false;
        // Returns true when at least one ledger row has this organization and period. Only
        // existence matters, and the DataSet is closed by try-with-resources.
        QFilter filter = new QFilter("entity", "=", entity).and("period", "=", period);
        try (DataSet ds = EPDMDBService.getBalance().queryDataSet("hasBalanceData" + entity,
                DataModelPresetEnum.T_EPM_BALANCE.getFormId(), "entity", filter.toArray(), null, 1)) {
            if (ds.hasNext())
                hasData = true;
        }
        return hasData;
    }

    public static EPDMDataModelPreset getPreset(String field) {
        Collection<EPDMDataModelPreset> presets = DataModelPresetHelper.getDataModelRefPresetByEnum(DataModelPresetEnum.T_EPM_BALANCE);
        // Returns the first preset of the balance model whose field equals the given name, or null
        // when none does; the isOrg checks below accept null.
        EPDMDataModelPreset preset = presets.stream().filter(item -> Objects.equals(field, item.getField())).findFirst().orElseGet(() -> null);
        return preset;
    }

    /**
     * 核算组织或公司的预设
     */
    public static boolean isOrgPresst(EPDMDataModelPreset entityPreset) {
        // Accepts presets that reference either epml_accountorg or bos_org. isOrgByRange accepts
        // epml_accountorg only, the one reference that queryOrgByRange can expand.
        return null != entityPreset &&
                ("epml_accountorg".equals(entityPreset.getRef()) || "bos_org".equals(entityPreset.getRef()));
    }

    public static boolean isOrgByRange(EPDMDataModelPreset entityPreset) {
        return null != entityPreset && "epml_accountorg".equals(entityPreset.getRef());
    }
}
