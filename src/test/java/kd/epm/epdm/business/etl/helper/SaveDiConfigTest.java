/*
 * Tests how an ETL task is turned into a data integration scheme. Covered are the scheme's header
 * values, its import mode and base entity list, its dimension maps, and the member group maps
 * linked to them by id. A table task with aggregation switched on must store its group and
 * aggregate column lists as scheme parameters, and saving the same task twice must leave the
 * earlier scheme disabled. Tasks come from DISeed, and every expected value rests on that seed.
 */
package kd.epm.epdm.business.etl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.di.DISeed;
import kd.epm.epdm.business.di.ctx.DIContextParam;

class SaveDiConfigTest extends HostTest {

    @Test
    void etlTaskBecomesAnIntegrationSchemeWithItsMappings() {
        // The argument "2" reappears as the scheme's import mode below.
        DynamicObject task = DISeed.emrTask("2");

        // The task is reloaded as an epdm_etl_task form object before it is saved as a scheme.
        EPDMETLTaskHelper.saveDiConfig(BusinessDataServiceHelper.loadSingle(task.getPkValue(), "epdm_etl_task"));

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("epdm_discheme", new QFilter[]{new QFilter("number", "=", "T01")});
        // Header values are compared as one ordered list; status "1" is what a freshly saved
        // scheme carries.
        assertEquals(List.of("emr", "5", "8", "1", "DI_MID", "NG", "fmoney", "t_etl_mid", "epm.epdm", "1"),
                List.of(scheme.getString("app"), scheme.getString("model"), scheme.getString("busmodel"), scheme.getString("targtype"),
                        scheme.getString("issrc.number"), scheme.getString("istarg.number"), scheme.getString("singlemetric"),
                        scheme.getString("extendstable"), scheme.getString("database"), scheme.getString("status")));
        assertEquals("2", QueryServiceHelper.queryOne("epdm_diimportmode", "importmode",
                new QFilter[]{new QFilter("id", "=", scheme.getLong("importmodeid"))}).getString("importmode"));
        QFilter ofScheme = new QFilter("scheme", "=", scheme.getPkValue());
        // The base entity list holds the three mapped columns followed by a "$metric$" entry.
        assertEquals(List.of("fentity", "faccount", "fmoney", "$metric$"), QueryServiceHelper.query("epdm_dibaseentlist", "number",
                ofScheme.toArray()).stream().map(d -> d.getString("number")).collect(Collectors.toList()));

        // the measure mapping became the scheme's metric; the others are dimension mappings
        Map<String, DynamicObject> dimMaps = new TreeMap<>();
        // Dimension maps are keyed by number in a TreeMap, so the key list below comes out sorted.
        for (DynamicObject d : BusinessDataServiceHelper.load("epdm_didimmap", "id,number,mappedtype,isdimmaptargentry.tagdimension,"
                + "isdimmaptargentry.tagdimensionnum,isdimmaptargentry.isdimmaptargdefval.targetmemnum,isdimmapsrcentry.srcdimensionnum", ofScheme.toArray())) {
            dimMaps.put(d.getString("number"), d);
        }
        // Mapped dimensions are numbered "dimension-sourceColumn", while Period and Year carry
        // only the dimension name.
        assertEquals(List.of("Account-faccount", "Entity-fentity", "Period", "Year"), List.copyOf(dimMaps.keySet()));
        DynamicObject year = dimMaps.get("Year").getDynamicObjectCollection("isdimmaptargentry").get(0);
        // The Year map carries a fixed default target member rather than source members.
        assertEquals("FY2024", year.getDynamicObjectCollection("isdimmaptargdefval").get(0).getString("targetmemnum"));
        DynamicObject account = dimMaps.get("Account-faccount");
        assertEquals("Account", account.getDynamicObjectCollection("isdimmaptargentry").get(0).getString("tagdimensionnum"));
        assertEquals("faccount", account.getDynamicObjectCollection("isdimmapsrcentry").get(0).getString("srcdimensionnum"));

        // member rules: the member map's rules for Account, a one to one rule for Entity
        Map<String, String> rules = new TreeMap<>();
        for (DynamicObject g : BusinessDataServiceHelper.load("epdm_digroupmap", "dimmapid,isgroupsrcmapentry.srcmembnumber,"
                + "isgrouptargmapentry.tarmembnumber", ofScheme.toArray())) {
            // Each group map points at its dimension map through dimmapid, which is resolved back
            // to that map's number, or to "?" when no map matches.
            String map = dimMaps.entrySet().stream().filter(e -> e.getValue().getPkValue().equals(g.get("dimmapid")))
                    .map(Map.Entry::getKey).findFirst().orElse("?");
            // Only the first source entry and the first target entry of each group map are read,
            // keyed as "map:sourceMember".
            rules.put(map + ":" + g.getDynamicObjectCollection("isgroupsrcmapentry").get(0).getString("srcmembnumber"),
                    g.getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));
        }
        // Account takes its member rules from the member map (1001 to 6001, 1002 to 6002); Entity
        // gets a single "*" to "*" rule.
        assertEquals(Map.of("Account-faccount:1001", "6001", "Account-faccount:1002", "6002", "Entity-fentity:*", "*"), rules);
    }

    @Test
    void aggregatingTableTaskGroupsByItsGroupFieldsAndSumsTheOtherMappedColumns() {
        DynamicObject task = DISeed.tableTask();
        // The task is changed in memory and saved without reloading, so saveDiConfig works from
        // the object as passed.
        task.set("isaggr", true);
        task.set("groupfield", "fnumber");

        EPDMETLTaskHelper.saveDiConfig(task);

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("epdm_discheme", new QFilter[]{new QFilter("number", "=", "T02")});
        Map<String, String> params = new TreeMap<>();
        scheme.getDynamicObjectCollection("entryentity").forEach(p -> params.put(p.getString("paramname"), p.getString("defaultvalue")));
        // The group list holds exactly the groupfield value.
        assertEquals("fnumber", params.get(DIContextParam.GROUP_FIELD_LIST));
        // The aggregate list holds the other mapped column, famount, which is summed.
        assertEquals("famount", params.get(DIContextParam.AGGR_FIELD_LIST));
    }

    @Test
    void savingAgainDisablesTheTasksEarlierScheme() {
        DynamicObject task = DISeed.emrTask("1");
        // The same task is saved twice, which creates a second scheme.
        EPDMETLTaskHelper.saveDiConfig(task);
        EPDMETLTaskHelper.saveDiConfig(task);

        List<DynamicObject> schemes = List.copyOf(QueryServiceHelper.query("epdm_discheme", "id,status", null, "id"));
        // In id order, the earlier scheme now reads status "0" and the newer one "1".
        assertEquals(List.of("0", "1"), schemes.stream().map(d -> d.getString("status")).collect(Collectors.toList()));
    }
}
