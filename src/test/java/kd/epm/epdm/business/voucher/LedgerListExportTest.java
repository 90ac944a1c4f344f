/*
 * Checks list queries and Excel exports for balances, cash flows and vouchers on the host
 * database. presets registers a data model and its fields, and a field given a third element
 * becomes a base-data reference. form declares an entity type whose properties map to table
 * columns, and list builds a BillList with captioned columns. exported finds the newest workbook
 * of a given name in the host temp folder and reads its first sheet as "|"-joined rows. The tests
 * check filtering, permission masking, the filling in of names and row order in the output.
 */
package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.HostStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.balance.EPMDBalanceServiceHelper;
import kd.epm.epdm.business.cashflow.EPMLCashFlowHelper;

/** Voucher lists and the Excel exports of balances, vouchers and cash flows, names filled in, hidden fields masked. */
class LedgerListExportTest extends HostTest {

    /**
     * A field with a third element becomes a Line preset referencing that entity by number,
     * showing its name after a space; other fields become Title presets. The reference settings
     * are set after the first save, so the preset is saved a second time.
     */
    private static void presets(DataModelPresetEnum model, Long mainModel, Object[]... fields) {
        DynamicObject catalog = save("iscx_catalog", "long_number", "INDUSTRY/EPM_759F7B55/LEDGER");
        DynamicObject dm = save("epdm_dm", "id", model.getId(), "number", model.getNumber(), "name", model.getNumber(), "catalog", catalog);
        for (Object[] f : fields) {
            DynamicObject p = save("epdm_dm_preset", "datamodel", dm, "mainmodel", mainModel, "field", f[0], "content", f[1],
                    "type", f.length > 2 ? "Line" : "Title", "ispreset", false);
            if (f.length > 2) {
                p.set("reftype", "Entityobject");
                p.set("ref", f[2]);
                p.set("reffield", "number");
                p.set("showfields", "[\"name\"]");
                p.set("refsymbol", " ");
                SaveServiceHelper.save(new DynamicObject[]{p});
            }
        }
    }

    /**
     * Takes property and column names in pairs, each even index a property and the next its
     * column; an odd count throws on the last unpaired name.
     */
    private static MainEntityType form(String entity, String table, String... propertyAndColumn) {
        MainEntityType type = HostStore.type(entity);
        type.setAlias(table);
        for (int i = 0; i < propertyAndColumn.length; i += 2) {
            DynamicSimpleProperty p = new DynamicSimpleProperty(propertyAndColumn[i], String.class, null);
            p.setAlias(propertyAndColumn[i + 1]);
            type.addProperty(p);
        }
        return type;
    }

    /**
     * Takes field keys and captions in pairs, in the same way as form.
     */
    private static BillList list(DynamicObjectType type, String... keyAndCaption) {
        BillList list = new BillList();
        list.setEntityType((EntityType) type);
        List<IListColumn> columns = new ArrayList<>();
        for (int i = 0; i < keyAndCaption.length; i += 2) {
            ListColumn c = new ListColumn();
            c.setListFieldKey(keyAndCaption[i]);
            c.setCaption(new LocaleString(keyAndCaption[i + 1]));
            columns.add(c);
        }
        list.setShowListColumns(columns);
        return list;
    }

    /** The rows of the newest export file of that name written since the time given. */
    private static List<String> exported(String name, long since) throws Exception {
        File root = new File(System.getProperty("java.io.tmpdir"), "kd-host/tempfile");
        // A file qualifies if it was modified no earlier than one second before the given time;
        // the newest one wins, and if none qualifies orElseThrow throws NoSuchElementException.
        File file = Arrays.stream(root.listFiles()).map(d -> new File(d, name + ".xlsx")).filter(f -> f.exists() && f.lastModified() >= since - 1000)
                .max(Comparator.comparingLong(File::lastModified)).orElseThrow();
        List<String> rows = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            DataFormatter f = new DataFormatter();
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    cells.add(row.getCell(c) == null ? "" : f.formatCellValue(row.getCell(c)));
                }
                rows.add(String.join("|", cells));
            }
        }
        return rows;
    }

    @Test
    void balanceAndCashFlowExportsFilterMaskAndNameTheirRows() throws Exception {
        // Taken before any setup, so every export this test writes counts as new.
        long start = System.currentTimeMillis();
        sql("epm.epdm", "create table t_epm_balance (fid bigint, fentity varchar(10), faccount varchar(10), fperiod varchar(10), fendlocal decimal(10,2))",
                "insert into t_epm_balance values (1, 'ORG1', '1001', '202401', 10), (2, 'ORG1', '2001', '202401', 20),"
                        + " (3, 'ORG2', '1001', '202401', 30), (4, 'ORG1', '1001', '202402', 40)",
                "create table t_epm_cashflow (fid bigint, forg varchar(10), fcashflowitem varchar(10), famount decimal(10,2))",
                "insert into t_epm_cashflow values (1, 'ORG1', 'CF01', 5), (2, 'ORG1', 'CF02', 6)");
        MainEntityType balance = form("epdm_balance", "t_epm_balance", "id", "fid", "entity", "fentity", "account", "faccount",
                "period", "fperiod", "endlocal", "fendlocal");
        MainEntityType cashflow = form("epdm_cashflow", "t_epm_cashflow", "id", "fid", "org", "forg", "cashflowitem", "fcashflowitem",
                "amount", "famount");
        // The balance presets use main model 9102, the same model the permission record refers to.
        presets(DataModelPresetEnum.T_EPM_BALANCE, 9102L, new Object[]{"fentity", "组织"}, new Object[]{"faccount", "科目", "bd_accountview"},
                new Object[]{"fperiod", "期间"}, new Object[]{"fendlocal", "期末"});
        presets(DataModelPresetEnum.T_EPM_CASHFLOW, null, new Object[]{"fcashflowitem", "项目", "gl_cashflowitem"});
        DynamicObject cash = save("bd_accountview", "number", "1001", "name", "Cash");
        save("bd_accountview", "number", "2001", "name", "Loans");
        save("gl_cashflowitem", "number", "CF01", "name", "Sales receipts");
        save("gl_cashflowitem", "number", "CF02", "name", "Wages");
        // the user may see the organisation ORG1 only and not the closing amounts
        save("epbs_model_admin", "model", 2002574111513845493L, "user", 99L, "usertype", "user", "appnums", ",epdm,");
        // One permission item hides fendlocal and another keeps only rows where fentity = ORG1.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("epbs_refmodelperm");
        perm.set("refmodel", 9102L);
        perm.set("enable", true);
        perm.getDynamicObjectCollection("items").addNew().set("fields", "fendlocal");
        DynamicObject byOrg = perm.getDynamicObjectCollection("items").addNew();
        byOrg.set("filterfield", "fentity");
        byOrg.set("filtercp", "=");
        byOrg.set("filtervalue", "ORG1");
        SaveServiceHelper.save(new DynamicObject[]{perm});

        BillList balances = list(balance, "entity", "组织", "account", "科目", "accountname", "科目名称", "endlocal", "期末");
        // The account filter on Cash and the period filter keep rows 1 and 3, and the permission
        // then removes row 3 (ORG2). The single row left shows its closing amount as *** and its
        // account name Cash.
        balances.getFilterParameter().getQFilters().add(new QFilter("accountbasefilter.id", "in", List.of(cash.getPkValue())));
        balances.getFilterParameter().getQFilters().add(new QFilter("period", "=", "202401"));
        EPMDBalanceServiceHelper.export(balances, EPMDBalanceServiceHelper::dealCommonBaseDataFilter);
        assertEquals(List.of("组织|科目|科目名称|期末", "ORG1|1001|Cash|***"), exported("余额表导出", start));

        BillList flows = list(cashflow, "org", "组织", "cashflowitem", "项目", "cashflowitemname", "项目名称", "amount", "金额");
        // Descending order puts CF02 before CF01. The names come from gl_cashflowitem, and the
        // amounts show unmasked because no permission is set on the cash-flow model.
        flows.setOrderBy("cashflowitem desc");
        EPMLCashFlowHelper.export(flows, EPMLCashFlowHelper::dealCommonBaseDataFilter);
        assertEquals(List.of("组织|项目|项目名称|金额", "ORG1|CF02|Wages|6", "ORG1|CF01|Sales receipts|5"), exported("现金流量表导出", start));
    }

    @Test
    void voucherListsAndExportsAreReadFromTheVoucherRows() throws Exception {
        long start = System.currentTimeMillis();
        VoucherFixture.declare();
        MainEntityType page = HostStore.type("epdm_voucher");
        // The combo property lets the export show status codes as their captions, A as 暂存 and B as
        // 已提交.
        ComboProp status = new ComboProp("billstatus");
        status.setAlias("fbillstatus");
        status.setComboItems(List.of(new ValueMapItem("", "A", new LocaleString("暂存")), new ValueMapItem("", "B", new LocaleString("已提交"))));
        page.addProperty(status);
        presets(DataModelPresetEnum.T_EPM_VOUCHER, null, new Object[]{"fnumber", "凭证号"}, new Object[]{"faccount", "科目", "bd_accountview"},
                new Object[]{"fdim1", "项目", "bd_project"});
        save("bd_accountview", "number", "1001", "name", "Cash");
        save("bd_accountview", "number", "2001", "name", "Loans");
        // The V1 lines are inserted with row numbers 10, 2 and 1, out of order; V3 falls outside
        // the list filter.
        sql("epm.epdm", "insert into t_epm_voucher (fid, fnumber, fperiod, forg, frownum, fbillstatus, faccount, fdebitlocal, fcreditlocal, fdim1) values"
                + " (1, 'V1', '202401', 'ORG1', 10, 'A', '2001', 0, 3, 'P2'), (2, 'V1', '202401', 'ORG1', 2, 'A', '2001', 0, 7, 'P2'),"
                + " (3, 'V1', '202401', 'ORG1', 1, 'A', '1001', 10, 0, 'P1'), (4, 'V2', '202401', 'ORG1', 1, 'B', '1001', 1, 0, 'P1'),"
                + " (5, 'V3', '202401', 'ORG1', 1, 'B', '1001', 1, 0, 'P1')");

        VoucherQueryBillListService rows = new VoucherQueryBillListService("epdm_voucherdesc", null);
        rows.setQFilters(List.of(new QFilter("number", "in", List.of("V1", "V2"))));
        // Three V1 lines plus one V2 line make four. They must come back sorted by number and then
        // by numeric row number (1, 2, 10), not as text.
        assertEquals(4, rows.getRealCount());
        List<DynamicObject> data = rows.getData(0, 10);
        assertEquals(List.of("V1/1/1001", "V1/2/2001", "V1/10/2001", "V2/1/1001"), data.stream()
                .map(r -> r.getString("numberrow") + "/" + r.getString("rownum") + "/" + r.getString("account")).toList());
        // each row's id is its voucher's number＆period＆org＆bookeddate (no booked date seeded: blank)
        assertEquals(List.of("V1＆202401＆ORG1＆ ", "V1＆202401＆ORG1＆ ", "V1＆202401＆ORG1＆ ", "V2＆202401＆ORG1＆ "),
                data.stream().map(r -> r.getString("id")).toList());

        BillList vouchers = list(page, "number", "凭证号", "billstatus", "状态", "voucherrows.account", "科目", "voucherrows.debitlocal", "借方");
        vouchers.setOrderBy("numberrow,rownum");
        vouchers.getFilterParameter().getQFilters().add(new QFilter("number", "=", "V1"));
        EPMDVoucherServiceHelper.export(vouchers);
        // The export adds accountname and accounting columns. The accounting column joins the
        // dimension caption and value, as in 项目:P1. bd_project has no records here, so the
        // dimension appears as its code.
        assertEquals(List.of("凭证号|状态|科目|借方|accountname|accounting", "V1|暂存|1001|10|Cash|项目:P1", "V1|暂存|2001|0|Loans|项目:P2",
                "V1|暂存|2001|0|Loans|项目:P2"), exported("凭证导出", start));
    }
}
