/*
 * Validates period-outline operations (save, delete and disable) and fills default fields before a
 * save. saveValidate, deleteValidate and disableValidate each return an insertion-ordered map from
 * a failing entity to its message, which is empty when every entity passes. They find the stored
 * epml_period rows of each outline and ask PeriodUtilNew whether those rows are referenced.
 * beforeDeleteOpValidate checks the whole selection at once: the years being deleted must be
 * contiguous and must sit at one end of each group's stored years. The helper holds no state
 * between calls.
 */
package kd.epm.epdm.business.period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;

/**
 * <p>
 * <strong>描述：</strong>期间管理校验助手
 * </p>
 *
 */
public class PeriodOpValidateHelper {

    /**
     * Each call returns a fresh instance, and no state is shared between callers.
     */
    public static PeriodOpValidateHelper get() {
        return new PeriodOpValidateHelper();
    }

    /**
     * 保存校验
     *
     * @param validator 保存参数
     * @return 校验结果
     */
    public LinkedHashMap<ExtendedDataEntity, String> saveValidate(AbstractValidator validator) {
        ExtendedDataEntity[] entities = validator.getDataEntities();
        LinkedHashMap<ExtendedDataEntity, String> errorMsg = new LinkedHashMap<>(entities.length);
        Map<Object, String> periodsMapDB;
        periodsMapDB = new HashMap<>();
        List<Object> periodIds = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject dyo = dataEntity.getDataEntity();

            // 仅校验已存在于数据库中的数据
            if (dyo.getDataEntityState().getFromDatabase()) {
                Object pkvalue = dyo.getPkValue();
                int periodYear = dyo.getInt("periodyear");
                int periodYearDB = 0;
                // Both collections are reused for every entity, so they are cleared here to keep
                // one outline's ids out of the next outline's comparison.
                periodsMapDB.clear();
                DynamicObjectCollection entry = dyo.getDynamicObjectCollection("period_entry");
                periodIds.clear();
                long typeId = dyo.getLong("group_id");
                Iterator<DynamicObject> iterator = entry.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    // Rebuilds the primary key each entry row would have from the group, the year,
                    // the period number and the adjustment flag, so the entry can be compared with
                    // the stored ids; parseInt throws if periodnumber is not numeric.
                    long pkId = PeriodUtilNew.getPkId(typeId, periodYear, Integer.parseInt(next.get("periodnumber").toString()), next.getBoolean("isadjustperiod"));
                    periodIds.add(pkId);
                }
                try (DataSet periodsDB = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epml_period", "id,periodyear,name", new QFilter("periodoutline", "=", Long.parseLong(String.valueOf(pkvalue))).toArray(), "id")) {
                    while (periodsDB.hasNext()) {
                        Row row = periodsDB.next();
                        // Ends as the year of the last row read; it stays 0 when the outline has
                        // no stored periods, so any nonzero year then counts as a change.
                        periodYearDB = row.getInteger("periodyear");
                        periodsMapDB.put(row.getLong("id"), row.getString("name"));
                    }
                } catch (Exception e) {
                    throw e;
                }
                Set<Object> periodIdsDB = periodsMapDB.keySet();
                // A changed year makes any reference to any stored period block the save. An
                // unchanged year checks only the stored periods that are missing from the entry,
                // one at a time: stored periods 1 to 12 with an entry of 1 to 11 queries only the
                // id of period 12.
                if (periodYearDB != periodYear) {
                    // 核对引用
                    String refResult = PeriodUtilNew.isReferenced(new ArrayList<>(periodIdsDB), "epml_period");
                    if (!refResult.isEmpty()) {
                        errorMsg.put(dataEntity, String.format(ResManager.loadKDString("%1$s年期间已被%2$s引用，无法修改会计年度。", "PeriodOpValidateHelper_1", "epm-epml-business", new Object[0]), periodYearDB, refResult));
                    }
                } else {
                    Iterator<Map.Entry<Object, String>> iterator2 = periodsMapDB.entrySet().iterator();
                    while (iterator2.hasNext()) {
                        Map.Entry<Object, String> periodsEntry = iterator2.next();
                        Object periodIdDB = periodsEntry.getKey();
                        String value = periodsEntry.getValue();
                        if (!periodIds.contains(periodIdDB)) {
                            List<Object> oneList = new ArrayList<>();
                            oneList.add(periodIdDB);
                            String refResultOne = PeriodUtilNew.isReferenced(oneList,
                                    "epml_period");
                            if (!refResultOne.isEmpty()) {
                                // Putting again for the same entity replaces the earlier message,
                                // so only the last referenced removed period is reported.
                                errorMsg.put(dataEntity, String.format(ResManager.loadKDString("无法从期间明细分录中删除%1$s期，%2$s已被%3$s引用。",
                                        "PeriodOpValidateHelper_2", "epm-epml-business", new Object[0]), value, value,
                                        refResultOne));
                            }
                        }
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * Copies periodyear into periodyear1 only when periodyear1 is 0 and periodyear is not, for
     * example 0 and 5 gives periodyear1 = 5. It also falls back to the number when the name is
     * empty. It changes the entities in place and returns nothing.
     */
    public void fillPeriodYear1(ExtendedDataEntity[] dataEntities) {
        Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).forEach(dataEntity -> {
            // 将会计年度1设置为会计年度
            int periodYear1 = dataEntity.getInt("periodyear1");
            int periodYear = dataEntity.getInt("periodyear");
            if (periodYear1 == 0 && periodYear != 0) {
                dataEntity.set("periodyear1", periodYear);
            }

            // 名称为空时使用编码
            String name = dataEntity.getString("name");
            if (StringUtils.isEmpty(name)) {
                dataEntity.set("name",
                        dataEntity.getString("number"));
            }
        });
    }

    /**
     * 删除前的校验
     *
     * @param ids 期间大纲ID
     * @return 校验失败信息
     */
    public Optional<String> beforeDeleteOpValidate(Object[] ids) {
        // A null or empty selection passes without querying.
        if (ArrayUtils.isEmpty(ids)) {
            return Optional.empty();
        }
        QFilter qids = new QFilter("id", "in", ids);
        // Rows come sorted by group and then year, so each group's years arrive in ascending
        // order, which the contiguity check below relies on.
        DynamicObjectCollection periods = QueryServiceHelper.query("epml_periodoutline", "group,periodyear", new QFilter[]{qids}, "group,periodyear");

        Map<Long, List<Integer>> keymap = new HashMap<>(5);

        for (int i = 0; i < periods.size(); i++) {
            DynamicObject period = (DynamicObject) periods.get(i);
            long groupId = period.getLong("group");
            int periodyear = period.getInt("periodyear");

            List<Integer> list = keymap.computeIfAbsent(groupId, f -> new ArrayList<>());
            // Every year after a group's first must have its predecessor already in the list:
            // years 3, 4, 6 fail at 6 because 5 is absent.
            if (list.size() > 0 && !list.contains(periodyear - 1)) {
                return Optional.of(ResManager.loadKDString("删除失败，批量删除时，只允许从前往后/从后往前删除年度连续的会计期间。",
                        "PeriodOpValidateHelper_3", "epm-epml-business", new Object[0]));
            }
            list.add(periodyear);
        }

        Iterator<Map.Entry<Long, List<Integer>>> iterator = keymap.entrySet().iterator();
        // 需确保所属期间类型，删除年度的正确性（必须从前往后/从后往前删除连续的年度）
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Integer>> entry = iterator.next();
            Long groupId = entry.getKey();
            List<Integer> periodlists = entry.getValue();
            // Two single-row queries fetch the group's latest stored year (descending, limit 1)
            // and its earliest (ascending, limit 1).
            DynamicObjectCollection ps = QueryServiceHelper.query(ResManager.loadKDString("得到某一会计期间类型的会计期间的最后一年。", "PeriodOpValidateHelper_4", "epm-epml-business", new Object[0]),
                    "epml_periodoutline", "periodyear",
                    new QFilter("group", "=", groupId).toArray(),
                    "periodyear desc", 1);
            DynamicObjectCollection startYear = QueryServiceHelper.query(ResManager.loadKDString("得到某一会计期间类型的会计期间的第一年。", "PeriodOpValidateHelper_5", "epm-epml-business", new Object[0]),
                    "epml_periodoutline", "periodyear",
                    new QFilter("group", "=", groupId).toArray(),
                    "periodyear asc", 1);
            // 所选择的期间不是左连接也不是右连接
            if (((DynamicObject) ps.get(0)).getInt("periodyear") != periodlists.get(periodlists.size() - 1)
                    && ((DynamicObject) startYear.get(0)).getInt("periodyear") != periodlists.get(0)) {
                return Optional
                        .of(ResManager.loadKDString(
                                "删除失败，所选中的会计期间之前/之后还存在会计期间，请依年度从前往后/从后往前删除。",
                                "PeriodOpValidateHelper_6", "epm-epml-business", new Object[0]));
            }
        }
        return Optional.empty();
    }




    /**
     * 删除校验
     *
     * @param validator 删除校验数据
     * @return 校验结果 通过返回空
     */
    public LinkedHashMap<ExtendedDataEntity, String> deleteValidate(AbstractValidator validator) {
        ExtendedDataEntity[] entities = validator.getDataEntities();
        LinkedHashMap<ExtendedDataEntity, String> errorMsg = new LinkedHashMap<>(entities.length);

        // 判断是否存在引用
        String tipMsg = ResManager.loadKDString("“期间管理”引用了此数据，不能被删除。", "AccountOrgOpValidateHelper_1",
                "epm-epml-business", new Object[0]);
        // Every entity is checked whatever its enable state; the primary key is cast to Long.
        for (ExtendedDataEntity entity : entities) {
            Optional<String> msg = isReferencedPeroid(
                    (Long) entity.getDataEntity().getPkValue(), tipMsg);
            if (msg.isPresent()) {
                errorMsg.put(entity, msg.get());
            }
        }
        return errorMsg;
    }

    /**
     * 禁用前的校验
     *
     * @param validator 禁用的实体信息
     * @return 校验结果 通过返回空
     */
    public LinkedHashMap<ExtendedDataEntity, String> disableValidate(AbstractValidator validator) {
        ExtendedDataEntity[] entities = validator.getDataEntities();
        LinkedHashMap<ExtendedDataEntity, String> errorMsg = new LinkedHashMap<>(entities.length);

        String tipMsg = ResManager.loadKDString("“期间管理”引用了此数据，不能被禁用。", "AccountOrgOpValidateHelper_2",
                "epm-epml-business", new Object[0]);

        // Enable flags for all ids are loaded in one call using the first entity's type name, so
        // the array must be non-empty.
        List<Object> ids = Arrays.asList(entities).stream()
                .map(e -> (Long) e.getDataEntity().getPkValue())
                .collect(Collectors.toList());
        Map<Long, Boolean> enableMap = AccountOrgHelper.get()
                .queryEnable(entities[0].getDataEntity().getDataEntityType().getName(),ids);

        for (ExtendedDataEntity entity : entities) {
            Long id = (Long) entity.getDataEntity().getPkValue();
            Boolean enable = enableMap.get(id);
            // 已经禁用的不用再次校验
            if(null == enable || !enable){
                continue;
            }

            Optional<String> msg = isReferencedPeroid(id, tipMsg);
            if (msg.isPresent()) {
                errorMsg.put(entity, msg.get());
            }
        }
        return errorMsg;
    }

    /**
     * Collects every period id of the outline and reads one period row to get the year passed to
     * String.format with tipMsg. References are checked through isReferencedByTx, and a non-empty
     * result becomes the message.
     */
    public Optional<String> isReferencedPeroid(long outlineId, String tipMsg) {
        QFilter periodf = new QFilter("periodoutline", "=", outlineId);
        List<Object> periodIds = QueryServiceHelper.queryPrimaryKeys("epml_period", periodf.toArray(),
                (String) null, -1);
        DynamicObject periods = QueryServiceHelper.queryOne("epml_period",
                "id,periodyear", periodf.toArray());
        String result = PeriodUtilNew.isReferencedByTx(periodIds, "epml_period");
        if (StringUtils.isNotEmpty(result)) {
            String msg = String.format(tipMsg, periods.get("periodyear"));
            return Optional.of(msg);
        }
        return Optional.empty();
    }
}
