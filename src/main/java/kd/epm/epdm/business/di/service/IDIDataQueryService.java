/*
 * Declares how integration source data is fetched: a request is built either from a set of
 * granularity values or from a batch number, then passed to queryData to obtain a DataSet, while
 * column names of a view are looked up separately.
 */
package kd.epm.epdm.business.di.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.mservice.BizTableRequest;

public interface IDIDataQueryService {

    /**
     * Step keys shared by implementers and callers of this interface.
     */
    String STEP1 = "step1";
    String STEP2 = "step2";
    String STEP3 = "step3";

    /**
     * 构建运行的xsql。
     */
    BizTableRequest buildDataSql(DBRoute dbRoute, String tableName, String queryType, String tenantId, Long granularityId, Set<Long> values, Map<String, Object> customParams);

    BizTableRequest buildDataSqlBatchBy(DBRoute dbRoute, String tableName, String queryType, String tenantId, Long granularityId, String batchNo, Map<String, Object> customParams);

    DataSet queryData(BizTableRequest request);


    List<String> getColumnNames(DBRoute dataSourceDBRoute, String viewTableName, Long orgBatchId, String dimNumber, Map<String, Object> customParams);
}
