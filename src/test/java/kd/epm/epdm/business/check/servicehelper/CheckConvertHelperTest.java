/*
 * Tests that converting a scene's balances writes target-currency copies of the selected entities'
 * foreign-currency balances at the scene's exchange rate, and records which entity, target
 * currency and period were converted. The test seeds one rate and three balance rows straight into
 * the balance table. It then builds the conversion context from the scene's stored configuration,
 * runs the conversion once and reads both tables back.
 */
package kd.epm.epdm.business.check.servicehelper;

import static kd.epm.epdm.business.check.CheckScene.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.CheckScene;
import kd.epm.epdm.business.check.model.convert.ConvertContext;
import kd.epm.epdm.common.check.model.CheckResult;

class CheckConvertHelperTest extends HostTest {

    @Test
    void convertWritesTheBalanceInTheTargetCurrencyAtTheRate() {
        CheckScene scene = CheckScene.intr(false);
        // One rate, USD to CNY at 7.1. The USD balance of 10 below should become 10 × 7.1 = 71 in
        // CNY.
        scene.rate("USD", "CNY", "7.1");
        String columns = "fid, fentity, flcp, faccount, fcurrency, fbasecurrency, fperiod, checktmpl, diff, srcperiod, fgroupkey, "
                + "fcurperiod_d, fendingbalance_s, fbccurperiod_d, fbcendingbalance_s";
        // Three rows. Entity A holds one USD balance and one balance already in CNY. Entity B
        // holds a USD balance, but B is not in the entity set passed to the context.
        sql("epm.epdm", "insert into t_epm_bl1 (" + columns + ") values "
                + "(1, 'A', 'B', '1122', 'USD', 'USD', '2024-02', " + scene.tmplId + ", 0, ' ', 'g1', 10, 10, 10, 10), "
                + "(2, 'A', 'B', '1122', 'CNY', 'CNY', '2024-02', " + scene.tmplId + ", 0, ' ', 'g1', 5, 5, 5, 5), "
                + "(3, 'B', 'A', '2202', 'USD', 'USD', '2024-02', " + scene.tmplId + ", 0, ' ', 'g1', 0, -10, 0, -10)");
        // The context is built from the scene's stored info, route and template. It also takes the
        // first period type found with no filter, converts only entity "A", and targets "CNY".
        ConvertContext ctx = new ConvertContext(CheckSceneServiceHelper.loadSceneInfo(scene.sceneId),
                CheckSceneServiceHelper.loadSceneRoute(scene.sceneId), CheckTmplHelper.getCheckTmpl(scene.tmplId),
                scene.period, QueryServiceHelper.queryOne("epml_periodtype", "id,number", null), Set.of("A"), "CNY");

        CheckResult result = CheckConvertHelper.convert(ctx);
        assertTrue(result.isSuccess(), result.getMessageText());

        // Exactly one converted row exists: A's USD row. Its original amount stays 10.00, while
        // its target-currency amounts become 71.00. B's USD row has no converted copy. The
        // decimal(9,2) casts keep the string comparison independent of the column scale.
        assertEquals("[{fentity=A, fcurrency=USD, fcurperiod_d=10.00, fbccurperiod_d=71.00, fbcendingbalance_s=71.00, fgroupkey=g1}]",
                rows("select fentity, fcurrency, cast(fcurperiod_d as decimal(9,2)) fcurperiod_d, cast(fbccurperiod_d as decimal(9,2)) "
                        + "fbccurperiod_d, cast(fbcendingbalance_s as decimal(9,2)) fbcendingbalance_s, fgroupkey from t_epm_bl1 "
                        + "where fbasecurrency = 'CNY' and fcurrency <> 'CNY'").toString());
        kd.bos.dataentity.entity.DynamicObject status = QueryServiceHelper.queryOne("epml_checkconvertstatus", "entity,tarcurrency,period", null);
        assertEquals("A|CNY|2024-02", status.getString("entity") + "|" + status.getString("tarcurrency") + "|" + status.getString("period"));
    }
}
