/*
 * Builds one merged detail map for a resource record by reading its details_tag and extensions_tag
 * values as maps through ResEditorUtil.toObj and laying the extension over the details.
 * getMergedDetails calls mergeMap. mergeMap recurses into nested maps and passes lists to
 * mergeList. mergeList first gives rows ids through preprocessList and indexes the extension rows
 * with list2map. It then merges matching rows back through mergeMap, appends the unmatched
 * extension rows and drops rows flagged #deleted. The details structures are changed in place, and
 * type clashes or bad extension row ids raise KDBizException.
 */
package kd.epm.epdm.business.datamodel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;

/**
 * 资源工具类
 *
 */
public class ResourceUtil {


    /**
     * 获取明细和扩展的合并数据
     * @param res 资源dy
     * @return 合并后的明细
     */
    public static Map<String, Object> getMergedDetails(DynamicObject res) {
        // The assertion runs only when JVM assertions are enabled; otherwise records of any entity
        // type pass through.
        assert "iscx_resource_rtm".equals(res.getDataEntityType().getName());

        Map<String, Object> details = ResEditorUtil.toObj(D.s(res.get("details_tag")), Map.class);

        // With no details there is nothing to lay the extension over, so extensions are ignored
        // and an empty mutable map is returned.
        if (details == null) return new HashMap<>();

        Map<String, Object> ext = ResEditorUtil.toObj(D.s(res.get("extensions_tag")), Map.class);

        // A missing extension leaves the details unchanged.
        if (ext != null) mergeMap(details, ext);

        return details;
    }

    /**
     * 合并转换
     */
    private static void mergeMap(Map<String, Object> details, Map<String, Object> ext) {
        // Each extension key is applied to the same key in details; for example details {a:1,
        // b:{x:1}} with ext {a:2, b:{y:2}} ends as {a:2, b:{x:1, y:2}}.
        for (Map.Entry<String, Object> e : ext.entrySet()) {
            String key = e.getKey();

            Object extValue = e.getValue();

            Object originalValue = details.get(key);

            // If either side is null the extension value simply replaces the original, so an
            // explicit null in the extension clears the key and a key absent from details is
            // added.
            if (extValue != null && originalValue != null) {
                // 原始值和扩展值都不为空，判断
                if (extValue instanceof Map) {
                    // 扩展值如果是map，原始值也要是map
                    if (originalValue instanceof Map) {
                        // Nested maps are merged in place, so the map already held by details is
                        // updated rather than replaced.
                        mergeMap((Map<String, Object>) originalValue, (Map<String, Object>) extValue);
                    } else {
                        throw new KDBizException(generateInvalidExtensionMessage(key, originalValue, extValue));
                    }
                } else if (extValue instanceof List) {
                    // 扩展值如果是list，原始值也要是list
                    if (originalValue instanceof List) {
                        // The cast is unchecked: list elements are taken to be maps, and other
                        // element types fail only when mergeList reads them.
                        mergeList((List<Map<String, Object>>) originalValue, (List<Map<String, Object>>) extValue);
                    } else {
                        throw new KDBizException(generateInvalidExtensionMessage(key, originalValue, extValue));
                    }
                } else {
                    // 其他情况直接覆盖
                    details.put(key, extValue);
                }
            } else {
                details.put(key, extValue);
            }
        }
    }

    private static String generateInvalidExtensionMessage(String key, Object original, Object value) {
        // Both values are rendered as JSON so the error shows the conflicting structures.
        return String.format(ResManager.loadKDString("扩展不兼容，key是：%1$s，原值是：%2$s，扩展值是：%3$s", "ResourceUtil_1", "epm-epml-business"),
                key, SerializationUtils.toJsonString(original), SerializationUtils.toJsonString(value));
    }

    /**
     * 合并List
     */
    private static void mergeList(List<Map<String, Object>> details, List<Map<String, Object>> ext) {

        //处理id
        preprocessList(details);
        // Both sides get ids before indexing, so a row keyed only by key can match a row that uses
        // id.
        preprocessList(ext);

        // Only extension rows are indexed, so only they are checked for a missing or duplicate id.
        Map<String, Map<String, Object>> extMap = list2map(ext);

        for (Map<String, Object> originalItem : details) {
            // Removing the match from extMap leaves only extension rows with no original
            // counterpart; e.g. details ids [1,2] and ext ids [2,3] merge row 2 and leave row 3 to
            // be appended.
            Map<String, Object> extItem = extMap.remove(D.s(originalItem.get("id")));
            if (extItem != null) {
                // 存在合并
                mergeMap(originalItem, extItem);
            }
        }

        // 添加增量的扩展记录
        for (Map<String, Object> extItem : extMap.values()) {
            // Appended rows follow HashMap iteration order, not their order in the extension list.
            details.add(extItem);
        }

        // 删除被废弃的数据
        if (hasDeletedItems(details)) {
            // Filtering runs after merging, so an extension row can set #deleted on an original
            // row to remove it; the copy lets details be refilled in place.
            List<Map<String, Object>> temp = new ArrayList<>(details);
            details.clear();
            for (Map<String, Object> item : temp) {
                if (!D.x(item.get("#deleted"))) {
                    details.add(item);
                }
            }
        }
    }

    private static boolean hasDeletedItems(List<Map<String, Object>> details) {
        for (Map<String, Object> item : details) {
            if (D.x(item.get("#deleted"))) return true;
        }
        return false;
    }

    /**
     * 转成map
     */
    private static Map<String, Map<String, Object>> list2map(List<Map<String, Object>> items) {
        Map<String, Map<String, Object>> mapping = new HashMap<>(items.size());
        for (Map<String, Object> item : items) {
            String id = D.s(item.get("id"));
            if (id != null) {
                // put returns the row already stored under the same id, which marks a duplicate.
                Map<String, Object> prior = mapping.put(id, item);
                if (prior != null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("分录行ID重复，分录内容是：%s", "ResourceUtil_2", "epm-epml-business"), SerializationUtils.toJsonString(item)));
                }
            } else {
                // 不允许无ID
                throw new KDBizException(String.format(ResManager.loadKDString("分录行没有设置ID，分录内容是：%s", "ResourceUtil_3", "epm-epml-business"), SerializationUtils.toJsonString(item)));
            }
        }
        return mapping;
    }

    /**
     * 预处理list，规则处理，id存在性等
     */
    private static void preprocessList(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            // Only rows lacking the id key are filled from key; a row with neither key keeps no
            // id.
            if (!item.containsKey("id")) {
                // 没有id的情况下，用key替代
                Object key = item.get("key");
                if (key != null) {
                    item.put("id", key);
                }
            }
        }
    }

}
