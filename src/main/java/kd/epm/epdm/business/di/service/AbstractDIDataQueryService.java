/*
 * Shared helpers for querying integration data: listing a table's columns in lower case, resolving
 * an execution record to its full scheme, and splitting columns into source and target fields
 * using the scheme's dimension mappings. The split compares lowercased names on both sides, so it
 * pairs with the lowercased output of getColumnNames.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 集成中间数据查询基类：表字段、执行记录对应的方案，以及按维度映射区分源字段与目标字段
 */
public abstract class AbstractDIDataQueryService implements IDIDataQueryService {

    /**
     * Source dimension number that is skipped when collecting source dimensions, so no column is
     * ever matched against it.
     */
    private static final String METRIC = "$metric$";

    /**
     * 表的全部字段（小写）
     */
    protected List<String> getColumnNames(DBRoute dbRoute, String tableName) {
        List<String> columns = new ArrayList<>(16);
        for (FieldInfo fieldInfo : DIIntegrationUtil.getFieldInfo(dbRoute, tableName)) {
            columns.add(fieldInfo.getFieldName().toLowerCase());
        }
        return columns;
    }

    /**
     * 执行记录所属的集成方案
     */
    protected DynamicObject getScheme(Long executeId) {
        // Fetches only the scheme reference from the execution record, then loads the full scheme;
        // a missing record throws KDBizException.
        DynamicObject executeRec = QueryServiceHelper.queryOne("epdm_dischemeexecuterec", "id,scheme",
                new QFilter[]{new QFilter("id", "=", executeId)});
        if (executeRec == null) {
            throw new KDBizException("execute record not found: " + executeId);
        }
        return BusinessDataServiceHelper.loadSingle(D.l(executeRec.get("scheme")), "epdm_discheme");
    }

    /**
     * 按方案的维度映射区分表字段
     *
     * @return p1 源字段（导入表中为字段本身，校验表中为 f字段_s），p2 目标字段（校验表中的 f维度_t）
     */
    protected Pair<List<String>, List<String>> getFieldListByDimMapping(List<String> columnNames, long schemeId) {
        Set<String> srcDims = new HashSet<>(16);
        QFilter filter = new QFilter("scheme", "=", schemeId);
        for (DynamicObject dimMap : BusinessDataServiceHelper.load("epdm_didimmap",
                "id,isdimmapsrcentry.srcdimensionnum", filter.toArray())) {
            for (DynamicObject src : dimMap.getDynamicObjectCollection("isdimmapsrcentry")) {
                String num = src.getString("srcdimensionnum");
                // Null entries and the metric marker are skipped; numbers are lowercased to match
                // the lowercased columns.
                if (num != null && !METRIC.equals(num)) {
                    srcDims.add(num.toLowerCase());
                }
            }
        }
        List<String> srcFields = new ArrayList<>(16);
        List<String> tarFields = new ArrayList<>(16);
        // Tests run in order: a column equal to a mapped source dimension is a source field, as in
        // an import table; f plus a mapped dimension plus _s is also a source field, e.g.
        // fentity_s gives substring(1, 7) = entity; any other f..._t column is a target field
        // whether or not its dimension is mapped. Columns matching none are dropped, and the
        // length check skips bare names such as f_s.
        for (String column : columnNames) {
            String col = column.toLowerCase();
            if (srcDims.contains(col)) {
                srcFields.add(col);
            } else if (col.length() > 3 && col.startsWith("f") && col.endsWith("_s")
                    && srcDims.contains(col.substring(1, col.length() - 2))) {
                srcFields.add(col);
            } else if (col.length() > 3 && col.startsWith("f") && col.endsWith("_t")) {
                tarFields.add(col);
            }
        }
        // Both lists keep the order of columnNames.
        return Pair.onePair(srcFields, tarFields);
    }
}
