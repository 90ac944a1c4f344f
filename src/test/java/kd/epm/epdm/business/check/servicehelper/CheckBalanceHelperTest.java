/*
 * Checks that genBalance builds a period's balance from the prior period's balance plus the
 * vouchers matched by a check run. Vouchers are inserted and doCheck turns them into check
 * records. A 2024-01 balance is planted under the group key the scene would generate, and
 * genBalance runs twice before the 2024-02 rows are compared.
 */
package kd.epm.epdm.business.check.servicehelper;

import static kd.epm.epdm.business.check.CheckScene.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.CheckScene;
import kd.epm.epdm.common.check.model.CheckResult;

class CheckBalanceHelperTest extends HostTest {

    @Test
    void genBalanceCarriesThePriorBalanceAndAddsTheConfirmedCheckRecords() {
        CheckScene scene = CheckScene.intr(false);
        // A books 100 and 40 as debits on 1122 against B, and B books the same 140 as credits on
        // 2202, so the pair matches in full.
        sql("epm.epdm", "insert into t_epm_vo1 (fid, fentity, flcp, fperiod, faccount, fcurrency, fdebitlocal, fcreditlocal) values "
                + "(1, 'A', 'B', '2024-02', '1122', 'CNY', 100, 0), (2, 'A', 'B', '2024-02', '1122', 'CNY', 40, 0), "
                + "(3, 'B', 'A', '2024-02', '2202', 'CNY', 0, 100), (4, 'B', 'A', '2024-02', '2202', 'CNY', 0, 40)");
        // The check must succeed first, because genBalance reads the check records this run
        // leaves.
        assertTrue(CheckRecordHelper.doCheck(scene.param("A", "B")).isSuccess());
        // The prior row is carried forward only if its fgroupkey equals the key generated from
        // scene S1, template CT1, organisations A and B and currency CNY.
        String groupKey = CheckBalanceHelper.generateUniqueId("S1,CT1,A,B,CNY,");
        sql("epm.epdm", "insert into t_epm_bl1 (fid, fentity, flcp, faccount, fcurrency, fbasecurrency, fperiod, checktmpl, diff, "
                + "scene, srcperiod, fgroupkey, fgroupdim, fendingbalance_d, fendingbalance_c, fendingbalance_s) values (9, 'A', 'B', "
                + "'1122', 'CNY', 'CNY', '2024-01', " + scene.tmplId + ", 0, " + scene.sceneId + ", ' ', '" + groupKey + "', '', 60, 0, 60)");

        for (int run = 0; run < 2; run++) {     // a second run replaces the period's balance
            CheckResult result = CheckBalanceHelper.genBalance(scene.param("A", "B"));
            assertTrue(result.isSuccess(), result.getMessageText());
        }

        // A ends at 60 carried plus 140 of debits, which is 200. B has no prior row, so it starts
        // at 0 and ends at -140 from its credits. Exactly two rows after two runs shows the second
        // run added no duplicates.
        assertEquals("[{fentity=A, faccount=1122, fbasecurrency=CNY, fbpbalance_s=60, fcurperiod_d=140, fendingbalance_s=200, "
                        + "fbcendingbalance_s=200, fgroupkey=" + groupKey + "}, "
                        + "{fentity=B, faccount=2202, fbasecurrency=CNY, fbpbalance_s=0, fcurperiod_d=0, fendingbalance_s=-140, "
                        + "fbcendingbalance_s=-140, fgroupkey=" + groupKey + "}]",
                rows("select fentity, faccount, fbasecurrency, cast(fbpbalance_s as int) fbpbalance_s, cast(fcurperiod_d as int) fcurperiod_d, "
                        + "cast(fendingbalance_s as int) fendingbalance_s, cast(fbcendingbalance_s as int) fbcendingbalance_s, fgroupkey "
                        + "from t_epm_bl1 where fperiod = '2024-02' order by fentity").toString());
    }
}
