/*
 * Tests how a check report list builds its columns from a column parameter and how it splits the
 * list's column filters into detail-entity and head queries. Columns already on the list are
 * reused. New ones are created, attached to their group and reordered. Captions are then
 * overwritten from the parameter. The filter half reads serialized filters from the list's grid
 * state and shows how the two helpers treat the same filter keys: detail keys map back to detail
 * fields, and base-data keys widen to number-or-name matches.
 */
package kd.epm.epdm.business.check.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.column.DecimalColumn;

/** The columns a check report list adds for a scene's fields, and the column filters it turns into queries. */
class CheckCreateColumnHelperTest extends HostTest {

    @Test
    void reportColumnsAndFilters() {
        // The list already carries a billno column with the placeholder caption "x". createColumns
        // must reuse this object rather than add a second one.
        ListColumn billno = CheckCreateColumnHelper.createListColumn("billno", new LocaleString("x"), true, true, true, true);
        ListColumnGroup myGroup = new ListColumnGroup();
        myGroup.setKey("mygroup");
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this,
                new ArrayList<>(List.of(billno)), new ArrayList<>(List.of(myGroup)));

        CheckCreateColumnParam param = new CheckCreateColumnParam();
        param.addColumn(new Column("billno", new LocaleString("编码")));
        param.addColumn(new DecimalColumn("myamount", new LocaleString("合计金额")));
        // Ties the amount column to the existing "mygroup" group, so the created column should get
        // that group as its parent.
        param.getColumn("myamount").setGroupKey("mygroup");
        // A detail, base-data column. In the list it is keyed "d_faccount", and its display
        // property is the account's name.
        Column account = new Column("faccount", new LocaleString("科目"));
        account.setDetail(true);
        account.setBaseData(true);
        account.setPropertyKey("faccount.name");
        param.addColumn(account);
        Column fentity = new Column("fentity", new LocaleString("组织"));
        fentity.setVisible(false);
        param.addColumn(fentity);
        Column tmpl = new Column("checktmpl.name", new LocaleString("对账方案"));
        tmpl.setBaseData(true);
        param.addColumn(tmpl);

        // The resulting order is billno, the detail account column, the base-data template column,
        // the hidden entity column, and the amount column last.
        List<IListColumn> columns = CheckCreateColumnHelper.createColumns(args, param);
        CheckCreateColumnHelper.dealColumnOrder(columns, CheckCreateColumnHelper.DETAIL_FIRST_COLUMNS,
                CheckCreateColumnHelper.SUMREPORT_LAST_COLUMNS);
        assertEquals(List.of("billno", "d_faccount", "checktmpl.name", "fentity", "myamount"),
                columns.stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()));
        assertSame(billno, columns.get(0));    // an existing column is kept, not added again
        ListColumn amount = (ListColumn) columns.get(4);
        assertEquals("合计金额", amount.getCaption().getLocaleValue());
        assertSame(myGroup, amount.getParent());
        assertEquals(List.of(amount), myGroup.getItems());
        assertEquals(0, ((ListColumn) columns.get(3)).getVisible());
        assertEquals(11, amount.getVisible());
        // Caption text comes from the parameter, so the reused billno column loses its placeholder
        // "x".
        CheckCreateColumnHelper.dealColumnMutLangue(args);
        assertEquals("编码", billno.getCaption().getLocaleValue());
        // With creation switched off, createColumns returns an empty list even though the
        // parameter still holds all five columns.
        param.setEnableCreate(false);
        assertTrue(CheckCreateColumnHelper.createColumns(args, param).isEmpty());

        // filters on detail columns become filters of the detail entity; base data matches number or name
        List<QFilter> columnFilters = List.of(
                new QFilter("detail.d_faccount", "like", "%11%"),
                new QFilter("detail_d_fdebitlocal", ">", 5).and(new QFilter("billno", "like", "C%")),
                new QFilter("fentity", "=", "A"));
        BillList list = new BillList();
        AbstractGrid.GridState state = new AbstractGrid.GridState();
        // Filters are read back from the list's entry grid state, where they are kept as a
        // Base64-serialized list.
        state.setColumnQFilter(SerializationUtils.serializeToBase64(new ArrayList<>(columnFilters)));
        list.setEntryState(state);
        // Only filters on detail keys ("detail." or "detail_" followed by "d_") survive, with the
        // prefix stripped. The base-data account becomes number-like or name-like. In the combined
        // filter only the detail part fdebitlocal > 5 is kept, and its billno part is dropped. The
        // plain fentity filter is not returned.
        List<QFilter> detail = CheckCreateColumnHelper.getDetailColumnQFilter(list, param::getColumn);
        assertEquals(List.of(
                        new QFilter("faccount.number", "like", "%11%").or(new QFilter("faccount.name", "like", "%11%")).toString(),
                        new QFilter("fdebitlocal", ">", 5).toString()),
                detail.stream().map(QFilter::toString).collect(Collectors.toList()));

        // the head query drops the detail filters; base data columns match number or name, amounts become numbers
        List<QFilter> head = CheckCreateColumnHelper.delDetailColumnQFilter(param, List.of(
                new QFilter("detail.d_faccount", "=", "1122"),
                new QFilter("checktmpl.name", "!=", "T"),
                new QFilter("myamount", ">=", "100.5"),
                new QFilter("fentity", "=", "A")));
        assertEquals(3, head.size());
        assertEquals(new QFilter("checktmpl.number", "!=", "T").and(new QFilter("checktmpl.name", "!=", "T")).toString(),
                head.get(0).toString());
        assertEquals(new BigDecimal("100.5"), head.get(1).getValue());
        assertEquals("fentity", head.get(2).getProperty());
    }
}
