/*
 * Covers three things: generating periods from period outlines, opening and closing periods across
 * an org tree, and the checks that guard changing or deleting outlines. The outline helper saves
 * an outline and then calls PeriodHelper.save to generate the epml_period rows. All outlines in
 * one test share the single period type created on first use. Period ids follow a fixed pattern
 * from that type id, so the tests compute them instead of querying.
 */
package kd.epm.epdm.business.period;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.HostStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.HostTest;

class PeriodHelperTest extends HostTest {

    /**
     * Created on the first outline call and reused, so every outline in a test belongs to one
     * type.
     */
    private DynamicObject type;

    /**
     * Entries are numbered from 1 to periods, and the third is flagged as an adjustment period;
     * for 2024, entry 1 gets periodnumber2 "202401". The outline is persisted first, and only then
     * is PeriodHelper.save called to build its periods.
     */
    private DynamicObject outline(int year, int periods) {
        type = type != null ? type : save("epml_periodtype", "number", "PT", "generatetype", "1");
        DynamicObject outline = BusinessDataServiceHelper.newDynamicObject("epml_periodoutline");
        outline.set("group", type);
        outline.set("periodyear", year);
        for (int i = 1; i <= periods; i++) {
            DynamicObject e = outline.getDynamicObjectCollection("period_entry").addNew();
            e.set("periodnumber", i);
            e.set("isadjustperiod", i == 3);
            e.set("periodname", i + "期");
            e.set("periodnumber2", year + "0" + i);
        }
        SaveServiceHelper.save(new DynamicObject[]{outline});
        PeriodHelper.get().save(new DynamicObject[]{outline});
        return outline;
    }

    /**
     * Collects the generated periods of one outline as a map from id to number, sorted by id.
     */
    private static Map<Long, String> periods(DynamicObject outline) {
        Map<Long, String> map = new TreeMap<>();
        QueryServiceHelper.query("epml_period", "id,number", new QFilter("periodoutline", "=", outline.getPkValue()).toArray())
                .forEach(p -> map.put(p.getLong("id"), p.getString("number")));
        return map;
    }

    @Test
    void outlineSaveGeneratesItsPeriods() {
        DynamicObject outline = outline(2024, 3);
        long t = type.getLong("id");
        // Expected ids are the type id plus year × 10000 plus period × 10, plus 1 for the
        // adjustment period. For example, period 3 of 2024 gives t + 20240000 + 30 + 1 = t +
        // 20240031.
        assertEquals(Map.of(t + 20240010, "202401", t + 20240020, "202402", t + 20240031, "202403"), periods(outline));

        // Dropping the third entry and saving again removes period 202403, which leaves 202402 as
        // the last period and 202401 as its predecessor.
        outline.getDynamicObjectCollection("period_entry").remove(2);
        PeriodHelper.get().save(new DynamicObject[]{outline});
        assertEquals(Map.of(t + 20240010, "202401", t + 20240020, "202402"), periods(outline));
        assertEquals(Pair.onePair(t + 20240010, "202401"), PeriodHelper.get().getPrePeriodId(outline.getLong("id"), "202402"));
        assertEquals(Pair.onePair(t + 20240020, "202402"), PeriodHelper.get().getLastPeriodId(outline.getLong("id")));
    }

    @Test
    void periodSettingOpensAndClosesPeriodsOverTheOrgRange() {
        DynamicObject outline = outline(2024, 2);
        // January's id follows the same pattern: t + 20240000 + 10.
        long jan = type.getLong("id") + 20240010;
        DynamicObject a = save("epml_accountorg", "number", "A", "enable", "1");
        DynamicObject a1 = save("epml_accountorg", "number", "A1", "enable", "1", "parent", a);
        DynamicObject a11 = save("epml_accountorg", "number", "A11", "enable", "1", "parent", a1);
        save("epml_accountorg", "number", "B", "enable", "1");
        long outlineId = outline.getLong("id");
        // Registers period on epml_periodsetting as a reference to epml_period.
        HostStore.reference("epml_periodsetting", "period", "epml_period");

        // Opening with argument 3 from A and then closing with argument 2 from A1 leaves A open
        // and both A1 and A11 closed. B is outside A's tree and gets no setting row.
        PeriodSettingHelper.get().doSetting(true, 3, List.of(a.getLong("id")), jan, outlineId, type.getLong("id"));
        PeriodSettingHelper.get().doSetting(false, 2, List.of(a1.getLong("id")), jan, outlineId, type.getLong("id"));

        Map<String, String> status = new TreeMap<>();
        QueryServiceHelper.query("epml_periodsetting", "accountorgnumber,datastatus", null)
                .forEach(s -> status.put(s.getString("accountorgnumber"), s.getString("datastatus")));
        assertEquals(Map.of("A", "1", "A1", "0", "A11", "0"), status);
        // Five log rows: three from opening A, A1 and A11, and two from closing A1 and A11.
        assertEquals(5, QueryServiceHelper.query("epml_periodsettinglog", "id", null).size());
        assertTrue(PeriodHelper.get().isPeriodOn(jan, a.getLong("id")));
        assertFalse(PeriodHelper.get().isPeriodOn(jan, a1.getLong("id")));
        // Both A and A11 are passed, but only A11 is reported because A is still open.
        assertEquals(Optional.of("存在未开启期间的组织：A11。"),
                PeriodHelper.get().validateAllPeriodOn(jan, Map.of(a.getLong("id"), "A", a11.getLong("id"), "A11")));
        // Of A and A11, only A11 has a closed period in the outline year, namely January.
        assertEquals(Map.of(a11.getLong("id"), List.of(Pair.onePair(jan, "202401"))),
                PeriodHelper.get().queryYearClosedPeriods(outlineId, List.of(a.getLong("id"), a11.getLong("id"))));
    }

    @Test
    void referencedPeriodsKeepTheirYearAndOutlinesGoInYearOrder() {
        DynamicObject o2023 = outline(2023, 2);
        DynamicObject o2024 = outline(2024, 2);
        DynamicObject o2025 = outline(2025, 2);
        // The metadata row makes epml_periodsetting.fperiodid a reference to epml_period. The
        // setting saved next then references period 2 of 2024.
        sql("meta", "create table t_meta_objecttyperef (FObjectTypeId varchar(50), FTableName varchar(50), FFieldName varchar(50), FRefObjectTypeId varchar(50))",
                "insert into t_meta_objecttyperef values ('epml_periodsetting', 't_epml_periodsetting', 'fperiodid', 'epml_period')");
        save("epml_periodsetting", "period", type.getLong("id") + 20240020, "datastatus", "1");

        // Two changes are validated together: the 2024 outline moves to year 2026, and the 2023
        // outline drops its second entry.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(o2024.getPkValue(), "epml_periodoutline");
        loaded.set("periodyear", 2026);
        DynamicObject kept = BusinessDataServiceHelper.loadSingle(o2023.getPkValue(), "epml_periodoutline");
        kept.getDynamicObjectCollection("period_entry").remove(1);
        AbstractValidator validator = new AbstractValidator() {
            @Override
            public void validate() {
            }
        };
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(loaded), new ExtendedDataEntity(kept)});
        // Only the 2024 year change is rejected, because its period 2 is referenced; the removed
        // 2023 period has no reference and passes.
        assertEquals(List.of("2024年期间已被epml_periodsetting引用，无法修改会计年度。"),
                List.copyOf(PeriodOpValidateHelper.get().saveValidate(validator).values()));
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(o2024), new ExtendedDataEntity(o2023)});
        // Of 2024 and 2023, only 2024 is referenced, so one delete message is expected.
        assertEquals(List.of("“期间管理”引用了此数据，不能被删除。"), List.copyOf(PeriodOpValidateHelper.get().deleteValidate(validator).values()));

        // 2024 alone sits between 2023 and 2025, so it cannot be deleted.
        assertEquals(Optional.of("删除失败，所选中的会计期间之前/之后还存在会计期间，请依年度从前往后/从后往前删除。"),
                PeriodOpValidateHelper.get().beforeDeleteOpValidate(new Object[]{o2024.getPkValue()}));
        // 2023 and 2025 skip 2024, so the pair is not consecutive.
        assertEquals(Optional.of("删除失败，批量删除时，只允许从前往后/从后往前删除年度连续的会计期间。"),
                PeriodOpValidateHelper.get().beforeDeleteOpValidate(new Object[]{o2023.getPkValue(), o2025.getPkValue()}));
        // 2024 and 2025 are consecutive and end the sequence, so no error is returned.
        assertEquals(Optional.empty(), PeriodOpValidateHelper.get().beforeDeleteOpValidate(new Object[]{o2024.getPkValue(), o2025.getPkValue()}));
    }
}
