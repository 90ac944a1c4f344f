/*
 * Supplies integration source rows from the scheme's import table. The constructor loads the
 * scheme named in the context, resolves its database route and import table, picks the table's
 * primary key and records it in the context as primaryKey. loadDataSet then queries the rows of
 * the context's current batch, ordered by that key.
 */
package kd.epm.epdm.business.di.provider;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.IDataSet;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 中间表源数据：方案导入表(extendstable)中本批次(fbatchno)的数据行
 */
public class DIDataProvider implements IDIDataProvider<IDataSet<IRow>> {

    protected final DIIIntegrateContext ctx;
    protected final DBRoute dbRoute;
    protected final String importTable;
    protected final String primaryKey;

    public DIDataProvider(DIIIntegrateContext ctx) {
        this.ctx = ctx;
        // Looks the scheme up by the context schema's p1, using p2 only in the error message.
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id,extendstable,database",
                new QFilter[]{new QFilter("id", "=", ctx.getSchema().p1)});
        if (scheme == null) {
            throw new KDBizException("integrate scheme not found: " + ctx.getSchema().p2);
        }
        this.dbRoute = new DBRoute(scheme.getString("database"));
        this.importTable = scheme.getString("extendstable");
        List<String> primaryKeys = DIIntegrationUtil.getPrimaryKeys(dbRoute, importTable);
        // Uses the first primary key column the table reports, falling back to fid when it reports
        // none.
        this.primaryKey = primaryKeys.isEmpty() ? "fid" : primaryKeys.get(0);
        ctx.putCustomParam("primaryKey", primaryKey);
    }

    @Override
    public DataSet loadDataSet() {
        // Table and key names are concatenated into the SQL while the batch number is bound as a
        // parameter; ordering by the key returns the batch rows in a fixed order on every load.
        String sql = "select * from " + importTable + " where fbatchno = ? order by " + primaryKey;
        return DB.queryDataSet(getClass().getName(), dbRoute, sql, new Object[]{ctx.getBatNo()});
    }
}
