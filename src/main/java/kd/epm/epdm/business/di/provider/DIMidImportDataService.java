/*
 * Checks, before integration, that a scheme's import table is ready; no rows are moved here.
 * importData loads the scheme and throws a localized KDBizException in order when the scheme is
 * missing, the table name is empty or the table doesn't exist, the table lacks a fbatchno column,
 * or it has no primary key. When all checks pass it only logs the call.
 */
package kd.epm.epdm.business.di.provider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 中间表导入：源数据已由采集任务按批次号(fbatchno)写入方案的导入表，集成前校验导入表可用
 */
public class DIMidImportDataService implements IDIImportDataService {

    private static final Log log = LogFactory.getLog(DIMidImportDataService.class);

    private static final String BATCH_FIELD = "fbatchno";

    @Override
    public void importData(String app, Long schemeId, Long executeId, Long modelId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id,number,extendstable,database",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (scheme == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("集成方案“%s”不存在。",
                    "DIMidImportDataService_1", "epm-epml-business"), schemeId));
        }
        String table = scheme.getString("extendstable");
        DBRoute dbRoute = new DBRoute(scheme.getString("database"));
        // Tests the name first, so an empty name never reaches the existence query.
        if (table == null || table.isEmpty() || !DIIntegrationUtil.isExistTable(dbRoute, table)) {
            throw new KDBizException(String.format(ResManager.loadKDString("集成方案“%1$s”的导入表“%2$s”不存在。",
                    "DIMidImportDataService_2", "epm-epml-business"), scheme.getString("number"), table));
        }
        boolean hasBatchField = false;
        // Compares column names case-insensitively, since the database may report them in upper
        // case.
        for (FieldInfo fieldInfo : DIIntegrationUtil.getFieldInfo(dbRoute, table)) {
            if (BATCH_FIELD.equalsIgnoreCase(fieldInfo.getFieldName())) {
                hasBatchField = true;
                break;
            }
        }
        if (!hasBatchField) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入表“%1$s”缺少批次号字段%2$s。",
                    "DIMidImportDataService_3", "epm-epml-business"), table, BATCH_FIELD));
        }
        // DIDataProvider orders batch rows by the primary key, so a table without one is rejected
        // here.
        if (DIIntegrationUtil.getPrimaryKeys(dbRoute, table).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入表“%s”没有主键。",
                    "DIMidImportDataService_4", "epm-epml-business"), table));
        }
        // Only the app, scheme, execution and table are logged; modelId plays no part in the
        // checks.
        log.info("DIMidImportDataService: app=" + app + ", scheme=" + schemeId + ", execute=" + executeId + ", table=" + table);
    }
}
