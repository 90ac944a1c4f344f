/*
 * Sets up, for tests, the voucher table and the metadata of two forms over it. Both forms are
 * built from the HEAD and LINE lists, so their properties map to the same columns of
 * t_epm_voucher. declare() runs the table DDL first, then fills the row form and then the entry
 * form. Each entry of HEAD or LINE must hold the property name, the column and the Java class in
 * that order, because the loops cast by position.
 */
package kd.epm.epdm.business.voucher;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.HostStore;

/** The voucher forms' metadata (row form epdm_voucherdesc on t_epm_voucher, entry form epdm_voucher) and the voucher table. */
final class VoucherFixture {

    /** property, column, type of the voucher header (the row form has them as property + "row"). */
    static final Object[][] HEAD = {{"number", "fnumber", String.class}, {"period", "fperiod", String.class},
            {"org", "forg", String.class}, {"bookeddate", "fbookeddate", Date.class}, {"billstatus", "fbillstatus", String.class},
            {"sourcestype", "fsourcetype", String.class}};
    /** property, column, type of a voucher line. */
    static final Object[][] LINE = {{"account", "faccount", String.class}, {"currencystr", "fcurrency", String.class},
            {"debitlocal", "fdebitlocal", BigDecimal.class}, {"creditlocal", "fcreditlocal", BigDecimal.class},
            {"dim1", "fdim1", String.class}};

    private VoucherFixture() {
    }

    /**
     * Adds one simple property whose alias is its column name, which is how each property is tied
     * to a column of t_epm_voucher.
     */
    private static void prop(DynamicObjectType type, String name, String column, Class<?> javaType) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, javaType, null);
        p.setAlias(column);
        type.addProperty(p);
    }

    static void declare() {
        // the table first: a statement naming a form's table that the database lacks would get one made from the store
        DB.execute(DBRoute.of("epm.epdm"), "create table t_epm_voucher (fid bigint primary key, fnumber varchar(50), fperiod varchar(20),"
                + " forg varchar(20), fbookeddate timestamp, fbillstatus varchar(2), fsourcetype varchar(2), frownum int,"
                + " faccount varchar(20), fcurrency varchar(10), fdebitlocal decimal(18,2), fcreditlocal decimal(18,2), fdim1 varchar(20),"
                + " fbatchno varchar(30) default ' ', fcollectorid bigint default 0, fcollecttime timestamp,"
                + " fmodifierid bigint default 0, fmodifytime timestamp)");
        MainEntityType desc = HostStore.type("epdm_voucherdesc");
        // Only the row form is given the table name as its alias here.
        desc.setAlias("t_epm_voucher");
        prop(desc, "id", "fid", Long.class);
        for (Object[] h : HEAD) {
            // Header properties take the suffix "row", so number becomes numberrow on fnumber. One
            // row-form record therefore carries both the header and the line values of a single
            // table row.
            prop(desc, h[0] + "row", (String) h[1], (Class<?>) h[2]);
        }
        prop(desc, "rownum", "frownum", Integer.class);
        for (Object[] l : LINE) {
            prop(desc, (String) l[0], (String) l[1], (Class<?>) l[2]);
        }
        // The entry form keeps the plain header names on the same columns the row form uses.
        MainEntityType page = HostStore.type("epdm_voucher");
        for (Object[] h : HEAD) {
            prop(page, (String) h[0], (String) h[1], (Class<?>) h[2]);
        }
        // The entry's id and seq map to fid and frownum, the same columns as the row form's id and
        // rownum, so each voucher line is one table row.
        EntityType rows = new EntityType("voucherrows");
        prop(rows, "id", "fid", Long.class);
        prop(rows, "seq", "frownum", Integer.class);
        for (Object[] l : LINE) {
            prop(rows, (String) l[0], (String) l[1], (Class<?>) l[2]);
        }
        EntryProp entry = new EntryProp("voucherrows", rows);
        // The entry gets an empty alias, and its properties name columns of the one voucher table.
        entry.setAlias("");
        page.registerCollectionProperty(entry);
    }
}
