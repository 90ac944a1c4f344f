/*
 * Links every check scenario to newly initialized catalog root nodes inside a new transaction. For
 * each scenario, CheckTmplHelper and CheckElimServiceHelper each return a root node. That node's
 * id is then written as the catalog of the scenario's check templates and elimination plans
 * through direct SQL on the epm.epdm route.
 */
package kd.epm.epdm.business.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;

public class EpmlCheckCaltogUpgrade implements IUpgrade {
    @Override
    public EpbsOperationResult excute() {
        TXUtils.requiresNew(tx -> {
            try(
                DataSet ds =QueryServiceHelper.queryDataSet("","epml_checkscenario","id,name", QFilter.of("1 = 1").toArray(),null);
            ) {
                ds.forEachRemaining(row -> {
                    DynamicObject checkRoot = CheckTmplHelper.initRootNode(row.getLong("id"));
                    DynamicObject elimRoot = CheckElimServiceHelper.initRootNode(row.getLong("id"));
                    // 更新校验方案
                    if (checkRoot != null) {
                        DB.execute(new DBRoute("epm.epdm"), "update t_epml_checktmpl set fcatalogid = ? where fcheckscenarioid = ?", new Object[]{checkRoot.getLong("id"), row.getLong("id")});

                    }
                    // 更新消除方案
                    if (elimRoot != null) {
                        DB.execute(new DBRoute("epm.epdm"), "update t_epml_elinplan set fcatalog = ? where fsceneid = ?", new Object[]{elimRoot.getLong("id"), row.getLong("id")});
                    }
                });
            }
        });

        return new EpbsOperationResult();
    }
}
