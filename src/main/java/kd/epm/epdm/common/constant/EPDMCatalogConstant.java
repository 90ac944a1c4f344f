/*
 * Holds the catalog entity name and the long number of the EPM root catalog, under which EPM
 * catalogs sit.
 */
package kd.epm.epdm.common.constant;

/**
 * 数据模型分类
 */
public class EPDMCatalogConstant {

    /** EPM 根分类的长编码，EPM 的分类都在它下面 */
    public static final String EPM_ROOT_CATALOG_LONG_NUMBER = "INDUSTRY/EPM_759F7B55";

    /** 分类实体 */
    public static final String CATALOG_ENTITY = "iscx_catalog";

    private EPDMCatalogConstant() {
    }
}
