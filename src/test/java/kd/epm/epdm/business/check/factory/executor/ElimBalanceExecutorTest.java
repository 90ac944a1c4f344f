/*
 * Feeds small groups of elimination lines between A and B through the balance executor chosen for
 * each balance type, and reads back how each group was evened out. balance wraps the lines with a
 * check template, elimination template E1 and a difference type named 汇率差异, giving account 6603 as
 * the dimension of any new balancing line. It prints each resulting line as entity:account:net,
 * with the my side before the opposite side.
 */
package kd.epm.epdm.business.check.factory.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.check.model.elim.ElimDiffInfo;
import kd.epm.epdm.business.check.model.elim.ElimGroupData;
import kd.epm.epdm.business.check.model.elim.ElimTmpl;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.common.check.enums.CheckBlanceTypeEnum;

/** The balancing line each balance type of an elimination plan's difference type writes for a group that does not net to zero. */
class ElimBalanceExecutorTest extends HostTest {

    /**
     * Makes one line on account 1122 with the given entity, counterparty and debit and credit
     * strings, parsed as BigDecimal.
     */
    private static DynamicObject line(String entity, String lcp, String debit, String credit) {
        DynamicObject line = BusinessDataServiceHelper.newDynamicObject("epml_elimrecord_t1");
        line.set("fentity", entity);
        line.set("flcp", lcp);
        line.set("faccount", "1122");
        line.set("debit", new BigDecimal(debit));
        line.set("credit", new BigDecimal(credit));
        return line;
    }

    /** Runs the balance type on the group; returns its lines as entity:account:net, my side first. */
    private static String balance(CheckBlanceTypeEnum type, DynamicObject... lines) {
        CheckTmpl tmpl = new CheckTmpl();
        // fentity marks the my side and flcp the opposite side; lines are split into the my and
        // opposite groups by these fields.
        tmpl.setMyEntityField("fentity");
        tmpl.setOpEntityField("flcp");
        ElimTmpl elimTmpl = new ElimTmpl();
        elimTmpl.setNumber("E1");
        elimTmpl.setName(new LocaleString("往来抵销"));
        DynamicObject diff = BusinessDataServiceHelper.newDynamicObject("epml_checkdifftype");
        diff.set("name", "汇率差异");
        ElimDiffInfo info = new ElimDiffInfo();
        info.setBlancetype(type);
        // A balancing line made by the executor takes account 6603 from these dims, which is the
        // 6603 seen in the expected strings.
        info.setDims(Map.of("faccount", "6603"));
        ElimGroupData group = CheckCommonFactory.getElimBalanceExecutor(type)
                .calcluteBalance(new ElimGroupData(diff, tmpl, elimTmpl, new ArrayList<>(List.of(lines))), info);
        // stripTrailingZeros and toPlainString render each summary as text such as -100 or 10,
        // whatever its scale.
        return Stream.concat(group.getMyEntityGroup().stream(), group.getOpEntityGroup().stream())
                .map(d -> d.getMyEntity() + ":" + d.getData().getString("faccount") + ":" + d.getSummary().stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(" "));
    }

    /**
     * A at -100 and B at 90 net to -10, so MAX adds a balancing 10 on 6603 to B, the side with the
     * larger net. When B has no line at all, one is created on 6603 carrying the full 100.
     */
    @Test
    void eachBalanceTypePutsTheDifferenceOnItsSide() {
        // A owes 100 (credit), B holds 90 (debit): a difference of 10
        assertEquals("A:1122:-100 B:1122:90 B:6603:10", balance(CheckBlanceTypeEnum.MAX, line("A", "B", "0", "100"), line("B", "A", "90", "0")));
        // MIN puts the same 10 on A, the side with the smaller net.
        assertEquals("A:1122:-100 A:6603:10 B:1122:90", balance(CheckBlanceTypeEnum.MIN, line("A", "B", "0", "100"), line("B", "A", "90", "0")));
        // ABS_MAX adds no line: B's own line is raised to 100, matching the larger absolute
        // amount.
        assertEquals("A:1122:-100 B:1122:100", balance(CheckBlanceTypeEnum.ABS_MAX, line("A", "B", "0", "100"), line("B", "A", "90", "0")));
        // ABS_MIN instead lowers A's line to -90, matching the smaller absolute amount.
        assertEquals("A:1122:-90 B:1122:90", balance(CheckBlanceTypeEnum.ABS_MIN, line("A", "B", "0", "100"), line("B", "A", "90", "0")));
        // the opposite side has no line at all: one is made for it
        assertEquals("A:1122:-100 B:6603:100", balance(CheckBlanceTypeEnum.MAX, line("A", "B", "0", "100")));
        // a group that nets to zero stays as it is, even without a balance type
        assertEquals("A:1122:-90 B:1122:90", balance(CheckBlanceTypeEnum.UNKNOWN, line("A", "B", "0", "90"), line("B", "A", "90", "0")));

        // With no balance type, a group that does not net to zero is refused with a KDBizException
        // whose message names the difference type and template E1.
        KDBizException e = assertThrows(KDBizException.class,
                () -> balance(CheckBlanceTypeEnum.UNKNOWN, line("A", "B", "0", "100"), line("B", "A", "90", "0")));
        assertTrue(e.getMessage().contains("差异处理类型(汇率差异)未在抵销模板E1"), e.getMessage());
    }
}
