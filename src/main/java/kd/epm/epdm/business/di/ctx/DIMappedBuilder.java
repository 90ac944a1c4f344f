/*
 * Loads every dimension mapping of a scheme, sorted by priority, and turns each into a DimMapInfo.
 * These give the ordered target dimensions, lower-cased source fields, default members,
 * combination targets and one-to-one extend mappings. It then loads the scheme's member mappings
 * sorted by level, order and dseq, and turns each one whose dimension mapping was loaded into a
 * DIMappedRow via buildRow. Each row is filed under the combination list, the special list, or
 * every target dimension it sets. The combination list is finally re-sorted by priority, and
 * everything is returned in one string-keyed map.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.MapScopeEnum;

/**
 * 按集成方案的维度映射(epdm_didimmap)与成员映射(epdm_digroupmap)构建匹配用的映射行
 * <p>
 * 返回的 Map：
 * allMapping - 映射行：CombMapping 组合映射、SpecialCombMapping 特殊组合映射，其余按目标维度编码存放简单映射；
 * defMapping - 目标维度 -> 默认成员；allSrcDim / allTarDim - 参与映射的源字段(小写)与目标维度；
 * tarDimFromComb - 组合映射的目标维度；singleDimMapExtend - 拓展映射 目标维度 -> 源字段；
 * dimIndex / mappingIndex - 映射行索引，为空时逐行匹配。
 */
public class DIMappedBuilder {

    public static final String COMB_MAPPING = "CombMapping";
    public static final String SPECIAL_COMB_MAPPING = "SpecialCombMapping";
    private static final String METRIC = "$metric$";

    /**
     * Selects exactly the header and entry fields that DimMapInfo reads; a field added there must
     * also be added here or it will not be loaded.
     */
    private static final String DIMMAP_SELECTS = "id,number,name,mappedtype,priority,"
            + "isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimensionnum,isdimmaptargentry.seq,"
            + "isdimmaptargdefval.targetmemnum,isdimmaptargdefval.seq,"
            + "isdimmapsrcentry.srcdimension,isdimmapsrcentry.srcdimensionnum,isdimmapsrcentry.seq";
    /**
     * Selects the member mapping fields that the sort and buildRow read, including both entry
     * collections.
     */
    private static final String GROUPMAP_SELECTS = "id,dimmapid,computeoprt,weight,level,order,dseq,"
            + "isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmembnumber,isgrouptargmapentry.seq,"
            + "isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.scope,isgroupsrcmapentry.seq";

    public Map<String, Object> getAllMapping(Pair<Long, String> model, Pair<Long, String> busModel,
                                             Pair<Long, String> scheme, String app) {
        Long schemeId = scheme.p1;
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("epdm_didimmap", DIMMAP_SELECTS,
                new QFilter[]{new QFilter("scheme", "=", schemeId)});
        // Priority order decides insertion order into the linked sets below and which defaults
        // survive: defMapping.putAll runs in ascending priority, so if priorities 1 and 2 both
        // give defaults for one target dimension, priority 2's list is kept.
        Arrays.sort(dimMaps, Comparator.comparingInt(d -> d.getInt("priority")));

        Map<String, List<DIMappedRow>> allMapping = new LinkedHashMap<>(16);
        allMapping.put(COMB_MAPPING, new ArrayList<>(16));
        allMapping.put(SPECIAL_COMB_MAPPING, new ArrayList<>(16));
        Map<String, List<String>> defMapping = new HashMap<>(16);
        Set<String> allSrcDim = new LinkedHashSet<>(16);
        Set<String> allTarDim = new LinkedHashSet<>(16);
        Set<String> tarDimFromComb = new LinkedHashSet<>(16);
        Map<String, String> singleDimMapExtend = new HashMap<>(16);

        Map<Long, DimMapInfo> dimMapInfos = new HashMap<>(16);
        for (DynamicObject dimMap : dimMaps) {
            DimMapInfo info = new DimMapInfo(dimMap);
            dimMapInfos.put(info.id, info);
            allTarDim.addAll(info.tarDims);
            // $metric$ marks a measure mapping rather than a source field, so it is kept out of
            // allSrcDim.
            info.srcDims.stream().filter(src -> !METRIC.equals(src)).forEach(allSrcDim::add);
            defMapping.putAll(info.defaults);
            if (DimMappTypeEnum.COMBO.getCode().equals(info.type)) {
                tarDimFromComb.addAll(info.tarDims);
            } else if (DimMappTypeEnum.EXDEND.getCode().equals(info.type) && info.tarDims.size() == 1 && info.srcDims.size() == 1) {
                singleDimMapExtend.put(info.tarDims.get(0), info.srcDims.get(0));
            }
        }

        List<DynamicObject> groupMaps = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("epdm_digroupmap",
                GROUPMAP_SELECTS, new QFilter[]{new QFilter("scheme", "=", schemeId)})));
        // Level first, then order, then dseq; this is the order rows are added to each bucket, and
        // so the order they are kept in for simple and special mappings.
        groupMaps.sort(Comparator.<DynamicObject>comparingInt(g -> g.getInt("level"))
                .thenComparingInt(g -> g.getInt("order"))
                .thenComparingInt(g -> g.getInt("dseq")));
        for (DynamicObject groupMap : groupMaps) {
            // idOf yields 0L for a missing reference, and a member mapping whose dimension mapping
            // id is not among those loaded is skipped.
            DimMapInfo info = dimMapInfos.get(idOf(groupMap, "dimmapid"));
            if (info == null) {
                continue;
            }
            DIMappedRow row = buildRow(groupMap, info);
            if (DimMappTypeEnum.COMBO.getCode().equals(info.type)) {
                allMapping.get(COMB_MAPPING).add(row);
            } else if (DimMappTypeEnum.SPECIAL.getCode().equals(info.type)) {
                allMapping.get(SPECIAL_COMB_MAPPING).add(row);
            } else if (DimMappTypeEnum.SIMPLE.getCode().equals(info.type) || DimMappTypeEnum.EXDEND.getCode().equals(info.type)) {
                for (DIMappedRowTar tar : row.getTarMappedRow()) {
                    allMapping.computeIfAbsent(tar.getKey(), k -> new ArrayList<>(16)).add(row);
                }
            }
        }
        // 组合映射按维度映射的优先级先后匹配
        allMapping.get(COMB_MAPPING).sort(Comparator.comparingInt(r -> dimMapInfos.get(r.getDimId()).priority));

        Map<String, Object> result = new HashMap<>(16);
        result.put("allMapping", allMapping);
        result.put("defMapping", defMapping);
        result.put("allSrcDim", allSrcDim);
        result.put("allTarDim", allTarDim);
        result.put("tarDimFromComb", tarDimFromComb);
        result.put("singleDimMapExtend", singleDimMapExtend);
        // Both indexes are always returned empty from here.
        result.put("dimIndex", new HashMap<String, Map<Long, String>>(0));
        result.put("mappingIndex", new HashMap<String, Map<Integer, Object>>(0));
        return result;
    }

    private DIMappedRow buildRow(DynamicObject groupMap, DimMapInfo info) {
        // Only the string "-1" makes a row subtract; any other operator value, including null,
        // adds.
        boolean negate = "-1".equals(D.s(groupMap.get("computeoprt")));
        DIMappedRow row = new DIMappedRow(D.l(groupMap.getPkValue()), info.id, negate, toDouble(groupMap.get("weight")));

        // 源条件：同一源字段的多条成员合并为一个条件
        Map<String, List<DynamicObject>> srcEntries = new LinkedHashMap<>(8);
        // Source entries are taken in seq order and grouped by source field; entries whose
        // srcdimension id does not belong to this dimension mapping are dropped.
        List<DynamicObject> srcs = new ArrayList<>(groupMap.getDynamicObjectCollection("isgroupsrcmapentry"));
        srcs.sort(Comparator.comparingInt(e -> e.getInt("seq")));
        for (DynamicObject src : srcs) {
            String key = info.srcDimById.get(idOf(src, "srcdimension"));
            if (key != null) {
                srcEntries.computeIfAbsent(key, k -> new ArrayList<>(4)).add(src);
            }
        }
        // Conditions are added in the dimension mapping's source order, not entry order, and a
        // field with no entries in this row adds no condition.
        for (String key : info.srcDims) {
            List<DynamicObject> entries = srcEntries.get(key);
            if (entries == null) {
                continue;
            }
            // Only the first entry's scope is used for the whole group; a later entry with a
            // different scope is ignored.
            MapScopeEnum scope = MapScopeEnum.getEnumByindex(D.i(entries.get(0).get("scope")));
            List<String> values = entries.stream().map(e -> e.getString("srcmembnumber")).collect(Collectors.toList());
            if (METRIC.equals(key)) {
                values = values.stream().map(String::toLowerCase).collect(Collectors.toList());
            } else if ((scope == MapScopeEnum.LIKE || scope == MapScopeEnum.NOT_LIKE) && !values.get(0).contains("%")) {
                values.set(0, values.get(0).replace('*', '%'));
            }
            row.getSrcMappedRow().add(new DIMappedRowSrc(key, scope, values));
        }

        // 目标：按维度id找目标维度，同id时按维度映射中的顺序依次对应
        Set<String> used = new HashSet<>(8);
        // Target entries are matched to target dimensions by dimension id. When two target
        // dimensions share an id, they are taken in mapping order, each at most once; an entry
        // with no free matching dimension is skipped.
        for (DynamicObject tar : groupMap.getDynamicObjectCollection("isgrouptargmapentry")) {
            Long dimId = idOf(tar, "tardimension");
            String dim = info.tarDims.stream()
                    .filter(t -> !used.contains(t) && dimId.equals(info.tarDimIds.get(t)))
                    .findFirst().orElse(null);
            if (dim == null) {
                continue;
            }
            used.add(dim);
            row.getTarMappedRow().add(new DIMappedRowTar(dim, tar.getString("tarmembnumber")));
        }
        return row;
    }

    /**
     * Returns the primary key when the field holds a referenced object and the raw value
     * otherwise; null becomes 0L, so callers never get null and can call equals on the result.
     */
    private static Long idOf(DynamicObject dyn, String key) {
        Object value = dyn.get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : D.l(value);
    }

    /**
     * Numbers convert directly, and a null or blank value gives a weight of 1.0. Any other text is
     * parsed by Double.valueOf, which throws NumberFormatException if it is not numeric.
     */
    private static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String str = D.s(value);
        return str == null || str.trim().isEmpty() ? 1.0D : Double.valueOf(str.trim());
    }

    /**
     * 一条维度映射：类型、优先级、目标维度与源字段（按映射编码中的顺序）及默认成员
     */
    private static class DimMapInfo {
        /**
         * Per dimension mapping data shared by getAllMapping and buildRow, filled once in the
         * constructor.
         */
        final Long id;
        final String type;
        final int priority;
        final List<String> tarDims = new ArrayList<>(4);
        final Map<String, Long> tarDimIds = new HashMap<>(4);
        final List<String> srcDims = new ArrayList<>(4);
        final Map<Long, String> srcDimById = new HashMap<>(4);
        final Map<String, List<String>> defaults = new HashMap<>(4);

        DimMapInfo(DynamicObject dimMap) {
            this.id = D.l(dimMap.getPkValue());
            this.type = D.s(dimMap.get("mappedtype"));
            this.priority = dimMap.getInt("priority");
            // The mapping code holds target codes, a dash, then source codes, each
            // comma-separated. For example "Entity,Account-org,acct" gives tarSort [Entity,
            // Account] and srcSort [org, acct], and a code with no dash gives an empty srcSort.
            String[] numberParts = D.s(dimMap.get("number")) == null ? new String[0] : dimMap.getString("number").split("-");
            List<String> tarSort = numberParts.length > 0 ? Arrays.asList(numberParts[0].split(",")) : new ArrayList<>(0);
            List<String> srcSort = numberParts.length > 1 ? Arrays.asList(numberParts[1].split(",")) : new ArrayList<>(0);

            List<DynamicObject> tars = new ArrayList<>(dimMap.getDynamicObjectCollection("isdimmaptargentry"));
            // Entries are ordered by their position in the code; entries missing from it sort last
            // and keep their loaded order relative to each other, since the sort is stable.
            tars.sort(Comparator.comparingInt(t -> indexOf(tarSort, t.getString("tagdimensionnum"))));
            for (DynamicObject tar : tars) {
                String dim = tar.getString("tagdimensionnum");
                tarDims.add(dim);
                tarDimIds.put(dim, idOf(tar, "tagdimension"));
                List<DynamicObject> defs = new ArrayList<>(tar.getDynamicObjectCollection("isdimmaptargdefval"));
                defs.sort(Comparator.comparingInt(d -> d.getInt("seq")));
                // Defaults are kept in seq order with null and empty codes removed; a target with
                // none gets no defaults entry at all.
                List<String> members = defs.stream().map(d -> d.getString("targetmemnum"))
                        .filter(m -> m != null && !m.isEmpty()).collect(Collectors.toList());
                if (!members.isEmpty()) {
                    defaults.put(dim, members);
                }
            }

            List<DynamicObject> srcs = new ArrayList<>(dimMap.getDynamicObjectCollection("isdimmapsrcentry"));
            // Sorting compares the raw srcdimensionnum with srcSort before lower-casing, so the
            // case of the code must match the entry's number.
            srcs.sort(Comparator.comparingInt(s -> indexOf(srcSort, s.getString("srcdimensionnum"))));
            for (DynamicObject src : srcs) {
                String num = src.getString("srcdimensionnum");
                // Source keys are lower-cased except $metric$, which is kept as is so the equality
                // checks elsewhere still match it.
                String key = METRIC.equals(num) ? METRIC : num.toLowerCase();
                srcDims.add(key);
                srcDimById.put(idOf(src, "srcdimension"), key);
            }
        }

        /**
         * Maps a missing value to Integer.MAX_VALUE so it sorts after every listed one.
         */
        private static int indexOf(List<String> sort, String value) {
            int index = sort.indexOf(value);
            return index < 0 ? Integer.MAX_VALUE : index;
        }
    }
}
