/*
 * Implementations receive the app, scheme, execution and model ids in one call.
 */
package kd.epm.epdm.business.di.provider;

/**
 * 集成前把源数据导入方案的导入表
 */
public interface IDIImportDataService {

    void importData(String app, Long schemeId, Long executeId, Long modelId);
}
