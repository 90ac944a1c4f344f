/*
 * Runs four upgrade classes, each loaded by name through reflection and started with excute(),
 * against seeded records and raw tables, then checks the rows each leaves behind. The cases cover
 * granting a role missing permission items, suffixing ClickHouse-routed model numbers, filing
 * check templates and elimination plans under per-scenario root catalogs, and replacing navigation
 * text.
 */
package kd.epm.epdm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.HostDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epdm.business.HostTest;

/** The upgrades the platform runs by class name (excute()), beside EpdmAdminPermUpgradeTest. */
class UpgradesTest extends HostTest {

    /**
     * Loads the class by simple name from the upgrade package and calls its no-argument
     * constructor; a missing class or constructor makes the test fail with the thrown exception.
     */
    private static IUpgrade upgrade(String simpleName) throws Exception {
        return (IUpgrade) Class.forName("kd.epm.epdm.business.upgrade." + simpleName).getDeclaredConstructor().newInstance();
    }

    @Test
    void adminPermItemUpgradeGrantsMissingEpmlAndEpbsItems() throws Exception {
        // Items a and b belong to epml, c to epbs and the fourth to epdm; the role already holds
        // a.
        long a = save("perm_permitem", "number", "epml_view", "bizapp", "epml").getLong("id");
        long b = save("perm_permitem", "number", "epml_edit", "bizapp", "epml").getLong("id");
        long c = save("perm_permitem", "number", "epbs_view", "bizapp", "epbs").getLong("id");
        save("perm_permitem", "number", "epdm_view", "bizapp", "epdm");
        save("perm_rolepermitem", "role", "5BOD6TU2N5MY", "bizapp", "epml", "permitem", String.valueOf(a));

        assertTrue(upgrade("EpmlAdminPermItemUpgrade").excute().isSuccess());

        Set<String> granted = QueryServiceHelper.query("perm_rolepermitem", "role,permitem",
                        new QFilter[]{new QFilter("role", "=", "5BOD6TU2N5MY")}).stream()
                .map(r -> r.getString("permitem")).collect(Collectors.toSet());
        // The role must end up with a, b and c but not the epdm item, and a must not be granted
        // twice, so the table holds three rows in all.
        assertEquals(Set.of(String.valueOf(a), String.valueOf(b), String.valueOf(c)), granted);
        assertEquals(3, QueryServiceHelper.query("perm_rolepermitem", "id", null).size());
    }

    @Test
    void selfCkUpgradeMovesClickHousePresetsToTheWarehouseRoute() throws Exception {
        save("epdm_dm", "number", "t_epm_voucher");
        save("epdm_dm", "number", "t_epml_period");
        save("epdm_dm", "number", "t_epm_balance");
        save("epdm_dm", "number", "t_other");

        // Before the route is declared as ClickHouse, the upgrade must leave every number as it
        // is.
        upgrade("EpdmSelfCkUpgrade").excute();
        assertEquals(Set.of("t_epm_voucher", "t_epml_period", "t_epm_balance", "t_other"), numbers("epdm_dm"));

        // Once epdm_dw is ClickHouse, only the voucher and balance models get the "@epdm_dw"
        // suffix; the period model and t_other keep their numbers.
        HostDatabase.declareType("epdm_dw", DBType.ClickHouse);
        assertTrue(upgrade("EpdmSelfCkUpgrade").excute().isSuccess());
        assertEquals(Set.of("t_epm_voucher@epdm_dw", "t_epml_period", "t_epm_balance@epdm_dw", "t_other"), numbers("epdm_dm"));
    }

    private static Set<String> numbers(String entity) {
        return QueryServiceHelper.query(entity, "number", null).stream().map(r -> r.getString("number")).collect(Collectors.toSet());
    }

    @Test
    void checkCatalogUpgradeFilesTemplatesAndPlansUnderTheScenesRoots() throws Exception {
        // Scenario s2 already has a root catalog and s1 has none, so the upgrade must create one
        // for s1 and reuse root2 for s2.
        long s1 = save("epml_checkscenario", "name", "IC").getLong("id");
        long s2 = save("epml_checkscenario", "name", "AR").getLong("id");
        long root2 = save("epml_checktmplcatalog", "number", "root", "parent", 0L, "checkscenario", s2).getLong("id");
        // Template 3 refers to scenario 999, which has no record, and must keep catalog 0.
        sql("epm.epdm",
                "create table t_epml_checktmpl (fid bigint, fcheckscenarioid bigint, fcatalogid bigint)",
                "create table t_epml_elinplan (fid bigint, fsceneid bigint, fcatalog bigint)",
                "insert into t_epml_checktmpl values (1, " + s1 + ", 0), (2, " + s2 + ", 0), (3, 999, 0)",
                "insert into t_epml_elinplan values (5, " + s1 + ", 0)");

        assertTrue(upgrade("EpmlCheckCaltogUpgrade").excute().isSuccess());

        List<DynamicObject> checkRoots = List.of(BusinessDataServiceHelper.load("epml_checktmplcatalog", "id,number,checkscenario",
                new QFilter[]{new QFilter("number", "=", "root")}));
        // Two roots are expected: the new one for s1 and the existing root2, with no second root
        // created for s2.
        assertEquals(2, checkRoots.size());
        long root1 = checkRoots.stream().filter(r -> r.getLong("checkscenario") == s1).findFirst().orElseThrow().getLong("id");
        DynamicObject elimRoot1 = BusinessDataServiceHelper.loadSingle("epml_elimtmplcatalog",
                new QFilter[]{new QFilter("checkscenario", "=", s1)});
        assertEquals("root", elimRoot1.getString("number"));

        // Catalog ids are read straight from the table, because these templates were inserted with
        // SQL rather than saved as entities.
        Map<Long, Long> tmplCatalogs = DB.query(DBRoute.of("epm.epdm"), "select fid, fcatalogid from t_epml_checktmpl", rs -> {
            Map<Long, Long> m = new java.util.HashMap<>();
            while (rs.next()) {
                m.put(rs.getLong(1), rs.getLong(2));
            }
            return m;
        });
        assertEquals(Map.of(1L, root1, 2L, root2, 3L, 0L), tmplCatalogs);
        long planCatalog = DB.query(DBRoute.of("epm.epdm"), "select fcatalog from t_epml_elinplan where fid = 5",
                rs -> rs.next() ? rs.getLong(1) : -1L);
        // The plan of s1 must point at the elimination template root created for s1.
        assertEquals(elimRoot1.getLong("id"), planCatalog);
    }

    @Test
    void navigationLargeTextUpgradeWritesTheShippedText() throws Exception {
        // The navigation record starts with empty JSON; the upgrade must replace content_tag with
        // text whose app is epdm and which has five children, keeping the record's number.
        save("epbs_navigation", "id", 1959480839792250001L, "number", "epdm_navigation", "content_tag", "{}");

        assertTrue(upgrade("EpdmNavigationLargeTextUpgradeService").excute().isSuccess());

        DynamicObject nav = BusinessDataServiceHelper.loadSingle(1959480839792250001L, "epbs_navigation");
        assertEquals("epdm_navigation", nav.getString("number"));
        Map<?, ?> text = com.alibaba.fastjson.JSON.parseObject(nav.getString("content_tag"), Map.class);
        assertEquals("epdm", text.get("app"));
        assertEquals(5, ((List<?>) text.get("children")).size());
    }
}
