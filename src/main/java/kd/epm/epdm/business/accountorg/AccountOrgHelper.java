/*
 * Maintains a tree of account organizations held in epml_accountorg and similar tree entities. It
 * reorders siblings by sequence, keeps each parent's isleaf flag in step with its children, and
 * walks parent links to collect direct or all descendants. It also maps ids to numbers, names,
 * enable flags and base currency. Level shifts and child counts run raw SQL through a route
 * resolved once from epml_accountorg metadata, while everything else uses the platform query and
 * save helpers. That route is the only shared state, so any instance returned by get() behaves the
 * same.
 */
package kd.epm.epdm.business.accountorg;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.constant.EPMLAccountOrgConstant;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

public class AccountOrgHelper {
    /**
     * Resolved once when the class loads. The raw SQL in updateParentIsLeafByDelete and
     * updateOrgParent always runs on this route, even when entityNumber names another entity.
     */
    private static final DBRoute AccountOrgDbRoute = getDBRoute("epml_accountorg");

    public static AccountOrgHelper get() {
        return new AccountOrgHelper();
    }

    /**
     * Reads the entity's metadata by its number and wraps its route key, so metaNumber must name a
     * registered entity.
     */
    public static DBRoute getDBRoute(String metaNumber) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(metaNumber);
        return new DBRoute(type.getDBRouteKey());
    }

    /**
     * Loads both rows and acts only when exactly two come back, so equal ids or a missing row
     * change nothing. Different sequences are simply exchanged. Equal ones would stay equal after
     * a swap, so each sibling in brothers is renumbered to its list index, with id and swapId
     * trading indexes. For example, siblings A, B and C all at 0, swapping A and C, end as A=2,
     * B=1, C=0. Brothers must contain both ids, or unboxing the missing map entry throws.
     */
    public void swapSeq(String entityNumber, Long id, Long swapId, List<TreeNode> brothers) {
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityNumber, "sequence"
                , new QFilter("id", "in", Sets.newHashSet(id, swapId)).toArray());
        if (dyns.length == 2) {
            int swapSeq0 = dyns[0].getInt("sequence");
            int swapSeq1 = dyns[1].getInt("sequence");
            if (swapSeq0 != swapSeq1) {
                dyns[0].set("sequence", swapSeq1);
                dyns[1].set("sequence", swapSeq0);
                SaveServiceHelper.save(dyns);
            } else {
                //如果序号相等，需要重新计算序号
                Map<Long, Integer> seqMap = new HashMap<>(brothers.size());
                for (int i = 0; i < brothers.size(); i++) {
                    seqMap.put(IDUtils.toLong(brothers.get(i).getId()), i);
                }
                swapSeq0 = seqMap.get(id);
                swapSeq1 = seqMap.get(swapId);
                seqMap.put(id, swapSeq1);
                seqMap.put(swapId, swapSeq0);
                // Reloads every sibling, because the renumbering rewrites all of their sequences
                // and not just the two swapped rows.
                dyns = BusinessDataServiceHelper.load(entityNumber, "sequence", new QFilter("id", "in", seqMap.keySet()).toArray());
                for (DynamicObject dyn : dyns) {
                    dyn.set("sequence",seqMap.get(dyn.getPkValue()));
                }
                SaveServiceHelper.save(dyns);
            }
        }
    }

    /**
     * Takes the single row with the highest sequence under parentId and returns one more than it,
     * or 0 when the parent has no children. Children at 0, 1 and 4 give 5, so gaps are not filled.
     */
    public int getCurrentSequence(String entityNumber, Long parentId) {
        QFilter filter = new QFilter("parent", "=", parentId);
        int result = 0;
        DynamicObjectCollection dcs = QueryServiceHelper.query(entityNumber, "sequence", filter.toArray(),
                "sequence desc", 1);
        if (CollectionUtils.isNotEmpty(dcs)) {
            result = dcs.get(0).getInt("sequence");
            result++;
        }
        return result;
    }
    /**
     * Sets the same isleaf value on every listed row and saves them together. A null or empty
     * collection returns before any query.
     */
    public void updateParentIsLeaf(String entityNumber, Collection<Long> parentIds, boolean isLeaf) {
        if (CollectionUtils.isEmpty(parentIds)) {
            return;
        }
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityNumber, "isleaf",
                new QFilter("id", "in", parentIds).toArray());
        for (DynamicObject dyn : dyns) {
            dyn.set("isleaf", isLeaf);
        }
        SaveServiceHelper.save(dyns);
    }

    /**
     * Counts children per parent in one grouped query and marks as leaf only the parents that have
     * none left. The removeAll below changes the caller's collection, so it must be modifiable,
     * and afterwards it holds only the ids that were marked as leaves.
     */
    public void updateParentIsLeafByDelete(String entityNumber, Collection<Long> parentIds) {
        if (CollectionUtils.isEmpty(parentIds)) {
            return;
        }
        //缓存所有存在子节点的ID
        Set<Long> parentIdsHasChild = new HashSet<>(parentIds.size());
        MainEntityType dataEntityType= MetadataServiceHelper.getDataEntityType(entityNumber);
        // The in-list is sized from the id count and filled by the ids bound as parameters in the
        // same order. Parents with no children return no row at all and so remain in parentIds.
        String sql = String.format("select fparentid,count(1) as cnt from %s where fparentid in (%s) group by fparentid",
            dataEntityType.getAlias(),D.joinAsk(parentIds.size()));
        try (DataSet ds = DB.queryDataSet(getClass().getName(), AccountOrgDbRoute,sql, parentIds.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long fparentid = row.getLong("fparentid");
                Long count = row.getLong("cnt");
                if (count > 0) {
                    //将存子节点的ID存入缓存
                    parentIdsHasChild.add(fparentid);
                }
            }
        }
        //将前面缓存的所有存在子节点的ID移除
        parentIds.removeAll(parentIdsHasChild);
        updateParentIsLeaf(entityNumber, parentIds, true);
    }

    /**
     * Maps each found id to its parent id. Ids that match no row are simply absent from the map.
     */
    public Map<Long, Long> getIdParentIds(String entityNumber, Collection<Long> ids) {
        Map<Long, Long> parentIds = QueryServiceHelper.query(entityNumber, String.join(",", "id", "parent"), new QFilter("id", "in", ids)
                .toArray()).stream()
                .collect(Collectors.toMap(e->e.getLong("id"),
                        e->e.getLong("parent")));
        return parentIds;
    }

    public EPDMDataModelPreset getCurrencyPreset(BasedataEntityType entityType) {
        return getPreset(getProperty(entityType, "basecurrency"));
    }

    /**
     * Returns the first property whose name matches exactly, or null. getCurrencyPreset passes
     * that null straight to getPreset.
     */
    public IDataEntityProperty getProperty(BasedataEntityType entityType,String propertyName) {
        IDataEntityProperty property = entityType.getProperties().stream().filter(e -> propertyName.equals(e.getName())).findFirst()
                .orElseGet(() -> null);
        return property;
    }

    public EPDMDataModelPreset getPreset(IDataEntityProperty property) {
        EPDMDataModelPreset preset = DataModelPresetHelper.getDataModelRefPresetByEnum(DataModelPresetEnum
                .T_EPML_ACCOUNTORG,property);
        return preset;
    }

    /**
     * Gathers the distinct, non-empty values of propName across data and resolves their display
     * names in one preset call. If the entity lacks the property, an empty map is returned.
     */
    public Map<String, String> getPresetShowInfo(BasedataEntityType entityType,DynamicObjectCollection data,String propName) {
        IDataEntityProperty property = getProperty(entityType,propName);
        if(null==property){
            return Collections.emptyMap();
        }
        Set<String> fieldNumbers = data.stream().map(e -> e.getString(propName)).collect(Collectors.toSet());
        fieldNumbers.removeIf(e->StringUtils.isEmpty(e));
        EPDMDataModelPreset currencyPreset = getPreset(property);
        return DataModelPresetHelper.qryRefShowNameMulti(currencyPreset, fieldNumbers);
    }

    public QFilter removeRoot() {
        return new QFilter("id", "!=", EPMLAccountOrgConstant.ROOT_ID);
    }

    public QFilter getEnableFilter() {
        return getEnableFilter("enable");
    }

    public QFilter getEnableFilter(String property) {
        return new QFilter(property, "=", "1");
    }

    /**
     * Keeps only enabled rows. Ordering by level and then sequence lists parents before their
     * children and keeps siblings in display order.
     */
    private DynamicObjectCollection query(Collection<Long> ids, boolean isorderby) {
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(getEnableFilter());
        String orderby = isorderby ? "level,sequence" : null;
        return QueryServiceHelper.query("epml_accountorg", "id,number,name,parent,level,isleaf"
                , filter.toArray(),orderby);
    }

    public Set<Long> queryChildrenIds(Collection<Long> pids) {
        return queryChildrenIds(pids, false);
    }

    /**
     * Returns direct children only, one level down. Primary keys are cast to Long, so the key type
     * must be Long.
     */
    public Set<Long> queryChildrenIds(Collection<Long> pids, boolean onlyEnable) {
        QFilter filter = new QFilter("parent", "in", pids);
        if (onlyEnable) {
            filter.and(getEnableFilter());
        }
        Set<Long> childrenIds = QueryServiceHelper.queryPrimaryKeys("epml_accountorg",
                        filter.toArray(), null, -1).stream()
                .map(e -> (Long) e)
                .collect(Collectors.toSet());
        return childrenIds;
    }

    /**
     * Direct children are found regardless of enable state. The final query then drops disabled
     * rows, including any disabled ids in pids.
     */
    public DynamicObjectCollection queryChildren(Collection<Long> pids, boolean isContainSelf) {
        Set<Long> childrenIds = queryChildrenIds(pids);
        if (isContainSelf) {
            childrenIds.addAll(pids);
        }
        return query(childrenIds, true);
    }

    /**
     * Works breadth-first, each round querying the children of the ids that were new in the
     * previous round. Removing pids and already-collected ids keeps each id once and ends the loop
     * even if parent links form a cycle. For example, pids {1} with 1→2, 1→3 and 2→4 gives {2,3}
     * then {4} then nothing, returning {2,3,4}, with the pids themselves excluded.
     */
    public Set<Long> queryAllChildrenIds(Collection<Long> pids, boolean onlyEnable) {
        Set<Long> allChildrenIds = new HashSet<>(16);
        Set<Long> childrenIds = queryChildrenIds(pids, onlyEnable);
        childrenIds.removeAll(pids);
        childrenIds.removeAll(allChildrenIds);
        allChildrenIds.addAll(childrenIds);
        while (CollectionUtils.isNotEmpty(childrenIds)) {
            childrenIds = queryChildrenIds(childrenIds, onlyEnable);
            childrenIds.removeAll(pids);
            childrenIds.removeAll(allChildrenIds);
            allChildrenIds.addAll(childrenIds);
        }
        return allChildrenIds;
    }

    /**
     * The given ids are always included. DIRECTSUB adds their enabled direct children, ALL adds
     * every enabled descendant, and any other range adds nothing. An empty input returns an
     * immutable empty set.
     */
    public Set<Long> queryIdsByRange(Collection<Long> ids, RangeEnum range) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptySet();
        }
        Set<Long> list = new HashSet<>(ids);
        switch (range) {
            case DIRECTSUB:
                list.addAll(queryChildrenIds(ids, true));
                break;
            case ALL:
                list.addAll(queryAllChildrenIds(ids, true));
                break;
            default:
                break;
        }
        return list;
    }

    /**
     * Disabled ids, including those passed in directly, are dropped because query(allIds, false)
     * filters on enable.
     */
    public DynamicObjectCollection queryByRange(Collection<Long> ids, RangeEnum range) {
        if (CollectionUtils.isEmpty(ids)) {
            return new DynamicObjectCollection();
        }
        Set<Long> allIds = queryIdsByRange(ids, range);
        return query(allIds,false);
    }

    /**
     * Ids with no row are absent, which disableValidate treats as not enabled.
     */
    public Map<Long,Boolean> queryEnable(String entityNumber, Collection<Object> ids) {
        DynamicObjectCollection dyns = QueryServiceHelper.query(entityNumber, "id,enable",
                new QFilter("id", "in", ids).toArray());
        Map<Long, Boolean> enableMap = dyns.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getBoolean("enable")));
        return enableMap;
    }

    public Map<Long, String> queryAccountorgIdNumber(QFilter filter) {
        DynamicObjectCollection dyns = QueryServiceHelper.query("epml_accountorg", "id,number",
                filter.toArray());
        return dyns.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"),
                        e -> e.getString("number")));
    }

    public Map<Long, String> queryAccountorgIdNumber(Collection<Long> ids) {
        return queryAccountorgIdNumber(new QFilter("id", "in", ids));
    }

    public Map<Long, String> queryAccountorgIdNumber(Collection<String> numbers, Collection<String> notInNumbers) {
        return queryAccountorgIdNumber(numbers,notInNumbers,null);
    }

    /**
     * Always restricted to enabled orgs and always excludes the root. The number lists apply only
     * when non-empty, so an empty numbers list means no restriction by number, not no result.
     */
    public Map<Long, String> queryAccountorgIdNumber(Collection<String> numbers, Collection<String> notInNumbers,QFilter customFilter) {
        QFilter filter = getEnableFilter();
        filter.and(removeRoot());
        if (CollectionUtils.isNotEmpty(numbers)) {
            filter.and("number", "in", numbers);
        }
        if (CollectionUtils.isNotEmpty(notInNumbers)) {
            filter.and("number", "not in", notInNumbers);
        }
        if(null!=customFilter) {
            filter.and(customFilter);
        }
        return queryAccountorgIdNumber(filter);
    }

    public Map<Long, String> queryBaseCurrency(Collection<Long> orgIds) {
        QFilter filter = new QFilter("id", "in", orgIds);
        DynamicObjectCollection dyns = QueryServiceHelper.query("epml_accountorg",
                "id,number,basecurrency", filter.toArray());
        // Maps each org id to its base currency field read as a string.
        return dyns.stream().collect(Collectors.toMap(e -> e.getLong("id")
                , e -> e.getString("basecurrency")));
    }

    public Map<String, String> queryName(String entityNumber, Collection<String> numbers) {
        QFilter filter = new QFilter("number", "in", numbers);
        DynamicObjectCollection dyns = QueryServiceHelper.query(entityNumber, "id,number,name", filter.toArray());
        // When several rows share a number, the first row's name is kept instead of throwing.
        return dyns.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getString("name"),(k1,k2)->k1));
    }

    /**
     * Unlike the private query, this applies no enable filter and also returns the parent's
     * number.
     */
    public DynamicObjectCollection query(Collection<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query("epml_accountorg", "id,number,name,parent,level,isleaf,parent.number",
                filter.toArray());
    }

    /**
     * 修改父组织更新下级组织level和父级叶子节点信息
     *
     * @param id 当前组织ID
     * @param oldParentId 原父组织ID
     * @param newParentId 新父组织ID
     * @param changeLevel 下级组织Level的偏移量
     */
    public void updateOrgParent(Long id, Long oldParentId, Long newParentId, int changeLevel) {
        // Does nothing when the parent is unchanged; oldParentId must not be null. changeLevel is
        // added to the level of every descendant, not to the moved org itself: with +2, a
        // grandchild at level 4 becomes 6. The new parent's isleaf flag is not changed here.
        if (!oldParentId.equals(newParentId)) {
            // 更新下级组织level字段
            Set<Long> allChildrenIds = queryAllChildrenIds(Lists.newArrayList(id), false);
            if (CollectionUtils.isNotEmpty(allChildrenIds)) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epml_accountorg");
                String sql = String.format("update %s set flevel=flevel+? where fid in (%s)",dataEntityType.getAlias()
                        ,D.joinAsk(allChildrenIds.size()));
                // The level offset is bound first, matching the first placeholder, and the
                // descendant ids follow in the in-list order.
                List<Object> params = new ArrayList<>(allChildrenIds.size() + 1);
                params.add(changeLevel);
                params.addAll(allChildrenIds);
                DB.execute(AccountOrgDbRoute,sql,params.toArray());
            }
            // 原父组织若已无下级组织，则标记为叶子节点
            updateParentIsLeafByDelete("epml_accountorg", Lists.newArrayList(oldParentId));
        }
    }

}
