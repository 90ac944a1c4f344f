/*
 * Builds the parameter map that limits data model catalog selection to the EPM root catalog. The
 * catalog entity and the root long number are always set; rootCatalogId is added only when a
 * catalog with that long number is found.
 */
package kd.epm.epdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;

/**
 * 数据模型分类选择的参数
 */
public class CatalogUtil {

    private CatalogUtil() {
    }

    /**
     * 分类选择限定在 EPM 根分类下：根分类的长编码及主键（存在时）
     */
    public static Map<String, Object> getCatalogParam() {
        Map<String, Object> params = new HashMap<>(4);
        params.put("catalogEntity", EPDMCatalogConstant.CATALOG_ENTITY);
        params.put("rootCatalogLongNumber", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER);
        // Only the id is queried; when no row matches, the map simply lacks rootCatalogId.
        DynamicObject root = QueryServiceHelper.queryOne(EPDMCatalogConstant.CATALOG_ENTITY, "id",
                new QFilter[]{new QFilter("long_number", "=", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER)});
        if (root != null) {
            params.put("rootCatalogId", root.getLong("id"));
        }
        return params;
    }
}
