/*
 * Runs an elimination over balance rows written straight into t_epm_bl1 and checks the rows it
 * writes to t_epm_el1. An elimination plan E1 with one rate-difference entry is saved for the
 * scene, and two groups of balances are inserted. The service is built from a context holding the
 * scene, plan, period, template, elimination plan and id-to-number maps. excuteElim then reports
 * the refused group in its check result while writing the elimination of the other.
 */
package kd.epm.epdm.business.check.service;

import static kd.epm.epdm.business.check.CheckScene.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.CheckScene;
import kd.epm.epdm.business.check.model.elim.CheckElimContext;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;

class CheckElimServiceTest extends HostTest {

    @Test
    void excuteElimWritesTheEliminationBalancedByTheDifferenceTypesExecutor() {
        CheckScene scene = CheckScene.intr(false);
        long plan = scene.orgPlan();
        // The difference types must exist before their ids are looked up by number; both rateDiff
        // and otherDiff are read from them.
        CheckRecordHelper.initDiffType();
        long rateDiff = QueryServiceHelper.queryOne("epml_checkdifftype", "id", new QFilter("number", "=", "rateDiff").toArray()).getLong("id");
        DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("epml_elinplan");
        elim.set("number", "E1");
        elim.set("name", "往来抵销");
        elim.set("billstatus", "1");
        elim.set("elimtype", "0");
        elim.set("checkscenario", scene.sceneId);
        // The plan's only difference entry names rateDiff, so a group whose difference type is
        // otherDiff has no balancing rule in E1.
        DynamicObject diff = elim.getDynamicObjectCollection("diffs").addNew();
        diff.set("diff", BusinessDataServiceHelper.loadSingle(rateDiff, "epml_checkdifftype"));
        diff.set("blancetype", "1");   // the larger side takes the difference
        SaveServiceHelper.save(new DynamicObject[]{elim});
        // fgroupkey ties rows into a group, and the base-currency columns fbcendingbalance_d, _c
        // and _s carry the amounts, with _s equal to debit minus credit.
        String columns = "fid, fentity, flcp, faccount, fcurrency, fbasecurrency, fperiod, checktmpl, diff, srcperiod, fgroupkey, "
                + "fgroupdim, fbcendingbalance_d, fbcendingbalance_c, fbcendingbalance_s";
        long otherDiff = QueryServiceHelper.queryOne("epml_checkdifftype", "id", new QFilter("number", "=", "otherDiff").toArray()).getLong("id");
        // g1 nets to 10 (100 and -90) with diff 0; g2 nets to 2 (5 and -3) under otherDiff.
        sql("epm.epdm", "insert into t_epm_bl1 (" + columns + ") values "
                + "(1, 'A', 'B', '1122', 'CNY', 'CNY', '2024-02', " + scene.tmplId + ", 0, ' ', 'g1', '', 100, 0, 100), "
                + "(2, 'B', 'A', '2202', 'CNY', 'CNY', '2024-02', " + scene.tmplId + ", 0, ' ', 'g1', '', 0, 90, -90), "
                // a difference type the elimination plan has no balancing for: its group is refused
                + "(3, 'A', 'B', '1122', 'CNY', 'CNY', '2024-02', " + scene.tmplId + ", " + otherDiff + ", ' ', 'g2', '', 5, 0, 5), "
                + "(4, 'B', 'A', '2202', 'CNY', 'CNY', '2024-02', " + scene.tmplId + ", " + otherDiff + ", ' ', 'g2', '', 0, 3, -3)");

        // Organisation ids 1 and 2 map to A and B, and id 3 maps to G, which shows up as
        // fbelongorg of the written rows.
        CheckElimService service = new CheckElimService(new CheckElimContext(scene.sceneId, plan, scene.period.getLong("id"),
                scene.tmplId, elim.getLong("id"), Map.of(1L, "A", 2L, "B"), Map.of(3L, "G")));
        // The expected g1 lines reverse each balance: A's debit of 100 becomes a credit of 100,
        // B's credit of 90 a debit of 90, and the extra debit of 10 on B brings both sides to 100,
        // as the summary row shows.
        service.excuteElim();

        // The refused group leaves a message naming 其他差异 and plan E1 rather than stopping the run.
        assertTrue(service.getCheckResult().getMessageText().contains("差异处理类型(其他差异)未在抵销模板E1"),
                service.getCheckResult().getMessageText());
        // g1: each side reversed into the group G, the difference of 10 balanced on the smaller side
        assertEquals("[{freporttype=0, fentity=A, faccount=null, fdebit=100, fcredit=100}, "
                        + "{freporttype=1, fentity=A, faccount=1122, fdebit=0, fcredit=100}, "
                        + "{freporttype=1, fentity=B, faccount=2202, fdebit=10, fcredit=0}, "
                        + "{freporttype=1, fentity=B, faccount=2202, fdebit=90, fcredit=0}]",
                rows("select freporttype, fentity, faccount, cast(coalesce(fdebit, 0) as int) fdebit, cast(coalesce(fcredit, 0) as int) "
                        + "fcredit from t_epm_el1 where fbelongorg = 'G' and fgroupkey = 'g1' and fpushstatus = '0' and fperiod = '2024-02' "
                        + "order by freporttype, fentity, fdebit").toString());
        // Four rows in the whole table are the summary row and the three detail lines of g1, so
        // nothing was written for g2.
        assertEquals(List.of(Map.of("n", 4L)), rows("select count(*) n from t_epm_el1"));
    }
}
