/*
 * Turns stored check-template records into cached in-memory objects and supplies the lookups built
 * on them. getCheckTmpl loads a template with its config entries and their account sub-entries,
 * using the comma-list parsers for dimensions and amount fields and getAccount for account
 * numbers. getTmplEntryByDyn then matches a data row's account against those entries. initRootNode
 * creates a scenario's root catalog node on first use, and getCheckDimsFields picks the dimension
 * fields of a scenario's balance model, cached for the current thread.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;

public class CheckTmplHelper {
    /**
     * Prefix of global cache keys for templates; getCheckTmpl appends the template id, so id 1001
     * is stored under getCheckTmpl.1001.
     */
    public final static String cache_key_prex = "getCheckTmpl.";

    /**
     * Returns the scenario's root catalog node (number root, parent 0), creating and saving it
     * when absent. The load is repeated after the per-scenario distributed lock is taken, so two
     * callers that both missed the first load cannot each insert a root. If the lock is not
     * obtained within 60 seconds, nothing is created and null is returned.
     */
    public static DynamicObject initRootNode(long sceneId) {
        QFilter qFilter = new QFilter("number", "=", "root").and("parent", "=", 0L)
                .and("checkscenario", "=", sceneId);
        DynamicObject root = BusinessDataServiceHelper.loadSingle("epml_checktmplcatalog", qFilter.toArray());
        if (root == null) {
            try (DLock dLock = DLock.create("CheckTmplHelper.initRootNode_" + sceneId)) {
                if (dLock.tryLock(60 * 1000L)) {
                    root = BusinessDataServiceHelper.loadSingle("epml_checktmplcatalog", qFilter.toArray());
                    if (root == null) {
                        root = BusinessDataServiceHelper.newDynamicObject("epml_checktmplcatalog");
                        root.set("number", "root");
                        root.set("checkscenario", sceneId);
                        root.set("name", ResManager.getLocaleString("全部", "CheckTmplHelper_1", "epm-epml-business"));
                        root.set("parent", 0L);
                        SaveServiceHelper.save(new DynamicObject[]{root});
                    }
                }
            }
        }
        return root;
    }

    /**
     * Maps field key to Field for a scenario's balance model, cached per thread under a key
     * holding the scene id, so the scene is loaded once per thread. faccount is always kept,
     * matched case-insensitively. Any other key is kept only if it is not in
     * CheckCreateColumnHelper.excludeDimKeys and its label equals the DIM preset label.
     */
    public static Map<String, Field> getCheckDimsFields(long sceneId) {
        return ThreadCache.get("getCheckDimsFields" + sceneId, () -> {
            Map<String, Field> balanceSyncFields = new HashMap<>(16);
            SceneInfo sceneInfo = CheckSceneServiceHelper.loadSceneInfo(sceneId);
            sceneInfo.getBalanceModel().getDimFieldMap().forEach((k, v) -> {
                if ("faccount".equalsIgnoreCase(k)) {
                    balanceSyncFields.put(k, v);
                } else if (!CheckCreateColumnHelper.excludeDimKeys.contains(k)) {
                    // 添加标签为维度类的字段，除去不用显示的字段
                    if (v.getLabel().equals(DataModelPresetLabelEnum.DIM.getValue())) {
                        balanceSyncFields.put(k, v);
                    }
                }
            });
            return balanceSyncFields;
        });
    }

    /**
     * Returns the template from the global temporary cache and builds it on a miss. An id with no
     * record yields the CheckTmpl.EMPTY_DATA sentinel rather than null. Entries are added in the
     * collection's order, which is the order getTmplEntryByDyn searches.
     */
    public static CheckTmpl getCheckTmpl(Long tmplId) {
        return (CheckTmpl) GlobalCacheServiceHelper.getTemporaryCache().getOrLoad(cache_key_prex + tmplId, () -> {
            if (QueryServiceHelper.exists("epml_checktmpl", tmplId)) {
                DynamicObject checkTmplDyn = BusinessDataServiceHelper.loadSingle(tmplId
                        , "epml_checktmpl");
                CheckTmpl checkTmpl = new CheckTmpl();
                checkTmpl.setId(checkTmplDyn.getLong("id"));
                checkTmpl.setName(checkTmplDyn.getLocaleString("name"));
                checkTmpl.setNumber(checkTmplDyn.getString("number"));
                checkTmpl.setScenarioId(checkTmplDyn.getLong("checkscenario.id"));
                // Dimensions come back sorted, so a stored value of region,dept becomes [dept,
                // region].
                checkTmpl.setCheckdims(getCheckDims(checkTmplDyn.getString("checkdims")));
                checkTmpl.setChecktype(CheckTmplTypeEnum.getByCode(checkTmplDyn.getString("checktype")));
                checkTmpl.setMyEntityField(checkTmplDyn.getString("myentity"));
                checkTmpl.setOpEntityField(checkTmplDyn.getString("opentity"));
                checkTmpl.setBizDateField(checkTmplDyn.getString("bizdate"));
                checkTmpl.setStatus(checkTmplDyn.getBoolean("status"));
                checkTmpl.setCatalogId(checkTmplDyn.getLong("catalog.id"));
                checkTmpl.setCatalogNum(checkTmplDyn.getString("catalog.number"));
                //加载模板配置分录
                for (DynamicObject row : checkTmplDyn.getDynamicObjectCollection("entryentity")) {
                    CheckTmpl.Entry entry = new CheckTmpl.Entry();
                    entry.setEntryId(row.getLong("id"));
                    entry.setSeq(row.getInt("seq"));
                    entry.setEntrymyop(row.getString("entrymyop"));
                    entry.setTag(row.getString("tag"));
                    entry.setCheckAmountFields(getAmountFields(row.getString("amountfield")));
                    entry.setAccounts(getAccount(row.getDynamicObjectCollection("subentryentity")));
                    checkTmpl.getEntries().add(entry);
                }
                return checkTmpl;
            }
            return CheckTmpl.EMPTY_DATA;
        });
    }

    /**
     * Collects each sub-entry's account number into a set, so an account listed twice on one entry
     * appears once.
     */
    private static Set<String> getAccount(DynamicObjectCollection subEntryEntity) {
        Set<String> collect = subEntryEntity.stream().map(e -> e.getString("entryaccount.number"))
                .collect(Collectors.toSet());
        return collect;
    }

    /**
     * Splits on commas, drops empty pieces and sorts ascending; b,,a gives [a, b], and null or
     * empty input gives an empty list. The sort makes the result independent of the stored order.
     */
    public static List<String> getCheckDims(String checkdims) {
        List<String> dims = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(checkdims)) {
            String[] dimArr = checkdims.split(",");
            for (String dim : dimArr) {
                if (StringUtils.isNotEmpty(dim)) {
                    dims.add(dim);
                }
            }
        }
        dims.sort(String::compareTo);
        return new LinkedList<>(dims);
    }

    /**
     * Splits the same way as getCheckDims but keeps the stored order without sorting, so c,a stays
     * [c, a].
     */
    private static List<String> getAmountFields(String amountFields) {
        List<String> fields = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(amountFields)) {
            String[] dimArr = amountFields.split(",");
            for (String dim : dimArr) {
                if (StringUtils.isNotEmpty(dim)) {
                    fields.add(dim);
                }
            }
        }
        return fields;
    }

    /**
     * Returns the first entry, in entry order, whose account set contains the row's faccount
     * value, or null when none does. If two entries share an account, the earlier one wins.
     */
    public static CheckTmpl.Entry getTmplEntryByDyn(CheckTmpl checkTmpl, Row e) {
        for (CheckTmpl.Entry entry : checkTmpl.getEntries()) {
            if (entry.getAccounts().contains(e.getString("faccount"))) {
                return entry;
            }
        }
        return null;
    }
}
