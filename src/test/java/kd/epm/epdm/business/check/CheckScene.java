/*
 * Builds a self-contained check scene for tests. It saves base records through the ORM helpers,
 * then deploys the generated forms and creates their tables from the scene's own model
 * definitions. The constructor saves records in dependency order: accounts, rate plan, periods,
 * scenario, route and template. Only then does it call declareModels, which loads the scene info
 * built from those records. Instances keep the saved ids and the February period, which voucher
 * and param reuse so test data lands in the scene's period; orgPlan and rate add optional data
 * afterwards. save and rows are static helpers for writing records and reading tables on the
 * epm.epdm route.
 */
package kd.epm.epdm.business.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.HostStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;

/**
 * A small check scene on the stand-in host: scenario with its route to the generated models (voucher, check sum and detail,
 * balance, elimination: forms, data models and tables t_epm_vo1, _chs1, _chd1, _bl1, _el1 on route epm.epdm), an account
 * table, a period outline with the periods 2024-01 and 2024-02 (the scene's), and an enabled check template CT1 without
 * check dimensions (my entity fentity, opposite entity flcp) over the accounts 1122 (asset) and 2202 (liability).
 * With {@code orm} on, the scene's data lives in the ORM store (parameter CHECK_DB_ORM), else in the tables.
 */
public final class CheckScene {

    /**
     * Form numbers of the generated models; the same numbers go into the scene route and into
     * declare, so route and deployed forms agree.
     */
    public static final String VOUCHER = "epml_vo_t1";
    public static final String SUM = "epml_chksum_t1";
    public static final String DETAIL = "epml_chkdetail_t1";
    public static final String BALANCE = "epml_bl_t1";
    public static final String ELIM = "epml_elimrecord_t1";

    /**
     * Ids of the saved scenario, template, account table and rate plan, reused when building check
     * parameters, exchange rates and the org structure plan.
     */
    public final long sceneId;
    public final long tmplId;
    public final long accountTableId;
    public final long ratePlanId;
    /**
     * The 2024-02 period record; vouchers take its number and check parameters its id and number.
     */
    public final DynamicObject period;

    private CheckScene(boolean orm) {
        if (orm) {
            save("epbs_paramsetting", "model", 0L, "number", "CHECK_DB_ORM", "value", "1");
        }
        accountTableId = save("bd_accounttable", "number", "T1").getLong("id");
        save("bd_accountview", "number", "1122", "name", "应收账款", "accounttype", "asset", "accounttable", accountTableId);
        save("bd_accountview", "number", "2202", "name", "应付账款", "accounttype", "liab", "accounttable", accountTableId);
        ratePlanId = save("bd_exratetable", "number", "R1").getLong("id");
        long periodTypeId = save("epml_periodtype", "number", "PT", "name", "自然月").getLong("id");
        long outline = save("epml_periodoutline", "number", "2024", "periodtype", periodTypeId).getLong("id");
        save("epml_period", "number", "2024-01", "periodyear", 2024, "periodnumber", 1,
                "periodoutline", outline, "periodtype", periodTypeId);
        period = save("epml_period", "number", "2024-02", "periodyear", 2024, "periodnumber", 2,
                "periodoutline", outline, "periodtype", periodTypeId);
        // The scenario refers to the account table, period type and rate plan by id, so these are
        // saved before it.
        sceneId = save("epml_checkscenario", "number", "S1", "name", "内部往来", "billstatus", "1", "checktype", "0",
                "accountobject", accountTableId, "periodtype", periodTypeId, "rateplan", ratePlanId, "groupnum", 100).getLong("id");
        // Each generated model gets a data model record, a table name and a form number in the
        // route; the table names match those passed to declare below.
        save("epml_sceneroute", "scene", sceneId,
                "vouchermodel", model("t_epm_vo1"), "vouchertable", "t_epm_vo1", "voucherform", VOUCHER,
                "checksummodel", model("t_epm_chs1"), "checksumreporttable", "t_epm_chs1", "checksumreportform", SUM,
                "checkdetailmodel", model("t_epm_chd1"), "checkreportdetailtable", "t_epm_chd1", "checkdetailreportform", DETAIL,
                "balancemodel", model("t_epm_bl1"), "balancetable", "t_epm_bl1", "balanceform", BALANCE,
                "elimmodel", model("t_epm_el1"), "elimreporttable", "t_epm_el1", "elimreport", ELIM);

        DynamicObject tmpl = BusinessDataServiceHelper.newDynamicObject("epml_checktmpl");
        tmpl.set("number", "CT1");
        tmpl.set("name", "往来核对");
        tmpl.set("checkscenario", sceneId);
        // No check dimensions are set; my entity is matched on fentity, the opposite entity on
        // flcp, and the compared amount is fsummarylocal.
        tmpl.set("checkdims", "");
        tmpl.set("checktype", "1");
        tmpl.set("myentity", "fentity");
        tmpl.set("opentity", "flcp");
        tmpl.set("status", true);
        DynamicObject entry = tmpl.getDynamicObjectCollection("entryentity").addNew();
        entry.set("amountfield", "fsummarylocal");
        DynamicObjectCollection accounts = entry.getDynamicObjectCollection("subentryentity");
        // Accounts are loaded by number, so the two account view records saved above must exist by
        // now.
        for (String number : new String[]{"1122", "2202"}) {
            accounts.addNew().set("entryaccount", BusinessDataServiceHelper.loadSingle("bd_accountview",
                    new QFilter("number", "=", number).toArray()));
        }
        SaveServiceHelper.save(new DynamicObject[]{tmpl});
        tmplId = tmpl.getLong("id");
        // Runs last because loadSceneInfo reads the scenario and route saved above.
        declareModels();
    }

    /** The data model of a generated table. */
    private static long model(String table) {
        return save("epdm_dm", "number", table, "name", table, "type", "DataModel.Table", "table", table).getLong("id");
    }

    /**
     * Template fields of the generated forms: name, name:N|L|I|D (decimal, long, int, time), name>entity (reference);
     * the column is f + name (references f + name + id) unless given after "=".
     */
    private static final String[] SUM_TMPL = {"billno", "checkstatus", "confirmtype", "checkmodifier>bos_user", "checkmodifytime:D",
            "checktmpl>epml_checktmpl", "myamount:N", "myconfamount:N", "myunconfamount:N", "opamount:N", "opconfamount:N",
            "opunconfamount:N", "diffamount:N"};
    /**
     * mainrecord refers to the check sum form, and diff is stored on column fdiff instead of the
     * default fdiffid.
     */
    private static final String[] DETAIL_TMPL = {"dseq:I", "sourceid:L", "chknumber", "checkstatus", "confirmtype",
            "checkmodifier>bos_user", "checkmodifytime:D", "checktmpl>epml_checktmpl", "mainrecord>" + SUM, "diff>epml_checkdifftype=fdiff", "diffetc"};
    /**
     * Here mainrecord is a plain long field, not a reference.
     */
    private static final String[] ELIM_TMPL = {"number", "name", "creator>bos_user", "createtime:D", "orgstructplan>epml_orgstructplan",
            "belongorg", "reporttype", "pushstatus", "process", "elttask:L", "elimtmpl>epml_elinplan", "checktmpl>epml_checktmpl",
            "debit:N", "credit:N", "mainrecord:L"};

    /**
     * The generated models' forms as enabling the scene deploys them: template fields (column f + name, references f + name + id)
     * and the scene's voucher and balance fields (column = field).
     */
    private void declareModels() {
        SceneInfo info = CheckSceneServiceHelper.loadSceneInfo(sceneId);
        List<Field> vHead = new ArrayList<>(info.getVoucherModel().getHeadFieldMap().values());
        List<Field> vLine = new ArrayList<>(info.getVoucherModel().getLineFieldMap().values());
        List<Field> vIt = new ArrayList<>(info.getVoucherModel().getItFieldMap().values());
        List<Field> bIt = new ArrayList<>(info.getBalanceModel().getItFieldMap().values());
        // Field lists are copied from the scene model maps. The check sum form takes the voucher
        // head and line fields with the balance item fields. The detail form takes both item sets.
        declare(VOUCHER, "t_epm_vo1", new String[0], vHead, vLine, vIt);
        declare(SUM, "t_epm_chs1", SUM_TMPL, vHead, vLine, bIt);
        declare(DETAIL, "t_epm_chd1", DETAIL_TMPL, vHead, vLine, vIt, bIt);
        declare(BALANCE, "t_epm_bl1", new String[0], new ArrayList<>(info.getBalanceModel().getDimFieldMap().values()),
                new ArrayList<>(info.getBalanceModel().getMergicFieldMap().values()), bIt);
        // The elimination form adds the scene's balance sync fields to its template fields.
        declare(ELIM, "t_epm_el1", ELIM_TMPL, new ArrayList<>(CheckElimServiceHelper.getBalanceSyncFields(sceneId).values()));
    }

    /** Deploys the form (its fields on their columns) and creates its table (the columns of its entity type) on EPDM's route. */
    @SafeVarargs
    private static void declare(String form, String table, String[] template, List<Field>... sceneFields) {
        CustomizedFormBuilder b = new CustomizedFormBuilder();
        b.setFormNumber(form);
        b.setTableName(table);
        b.createNewMetadata();
        for (String spec : template) {
            // A spec is split on = for a column alias, then > for a referenced entity, then : for
            // a type code. For example, checkmodifier>bos_user becomes a base data field keyed
            // checkmodifier on column fcheckmodifierid. myamount:N becomes a decimal field on
            // fmyamount, and diff>epml_checkdifftype=fdiff a reference on column fdiff.
            String[] aliased = spec.split("=");
            String[] ref = aliased[0].split(">");
            String[] typed = ref[0].split(":");
            String column = aliased.length > 1 ? aliased[1] : "f" + typed[0] + (ref.length > 1 ? "id" : "");
            // A spec without a type code uses S, which javaType maps to String, giving a text
            // field.
            b.addEntityField(ref.length > 1 ? BasedataField.class : fieldType(typed.length > 1 ? typed[1] : "S"), null, typed[0],
                    typed[0], column, ref.length > 1 ? ref[1] : null);
        }
        for (List<Field> fields : sceneFields) {
            for (Field field : fields) {
                // Null entries and the fid field are skipped; scene fields use their own name as
                // key and column.
                if (field == null || "fid".equals(field.getField())) {
                    continue;
                }
                // A field known to BaseDataFieldEnum with an entity name becomes a reference to
                // that entity; any other field is typed by its data type.
                BaseDataFieldEnum preset = BaseDataFieldEnum.getFieldByField(field.getField());
                boolean ref = preset != null && preset.getEntityName() != null;
                b.addEntityField(ref ? BasedataField.class : fieldType(field.getDataType()), null, field.getField(), field.getField(),
                        field.getField(), ref ? preset.getEntityName() : null);
            }
        }
        // The table is built after deployment from the deployed entity type's properties, so its
        // columns follow the form rather than the specs.
        b.deployMetadata();
        StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(form).getProperties()) {
            // Reference properties store ids as bigint; decimals become decimal(23,10), longs
            // bigint, ints int, dates timestamp, and anything else varchar(255).
            Class<?> t = p instanceof BasedataProp ? Long.class : p.getPropertyType();
            ddl.append(p.getAlias()).append(' ').append(t == BigDecimal.class ? "decimal(23,10)" : t == Long.class ? "bigint"
                    : t == Integer.class ? "int" : t == Date.class ? "timestamp" : "varchar(255)").append(", ");
        }
        // Cuts the trailing comma and space before closing the column list.
        DB.execute(DBRoute.of("epm.epdm"), ddl.substring(0, ddl.length() - 2) + ")");
    }

    /**
     * Maps a code through javaType, so template codes and scene data type names share one table;
     * any code javaType does not know becomes a text field.
     */
    private static Class<? extends kd.bos.metadata.entity.commonfield.Field> fieldType(String code) {
        Class<?> t = javaType(code);
        return t == BigDecimal.class ? DecimalField.class : t == Long.class ? BigIntField.class : t == Integer.class ? IntegerField.class
                : t == Date.class ? DateTimeField.class : TextField.class;
    }

    /**
     * Accepts both the single-letter template codes and the data type names of scene fields;
     * anything else, including S, is String.
     */
    private static Class<?> javaType(String code) {
        switch (code) {
            case "N": case "decimal": case "bigdecimal":
                return BigDecimal.class;
            case "L": case "long":
                return Long.class;
            case "I": case "integer":
                return Integer.class;
            case "D": case "datetime":
                return Date.class;
            default:
                return String.class;
        }
    }

    /** An inter-company scene (check type "1"). */
    public static CheckScene intr(boolean orm) {
        return new CheckScene(orm);
    }

    /** A voucher line of {@code entity} against {@code lcp} in the scene's period, currency CNY. */
    public DynamicObject voucher(String entity, String lcp, String account, String debit, String credit) {
        // Debit and credit are parsed from strings, so a malformed number throws
        // NumberFormatException; the summary amount is always saved as zero.
        return save(VOUCHER, "fentity", entity, "flcp", lcp, "fperiod", period.getString("number"), "faccount", account,
                "fcurrency", "CNY", "fdebitlocal", new BigDecimal(debit), "fcreditlocal", new BigDecimal(credit),
                "fsummarylocal", BigDecimal.ZERO);
    }

    /** The check parameter: this scene, its period and template, the given organisations on both sides. */
    public CheckParam param(String... orgs) {
        // The check covers only template CT1, placed in a mutable list.
        CheckParam param = new CheckParam(Pair.onePair(sceneId, "S1"), Pair.onePair(period.getLong("id"), period.getString("number")),
                new ArrayList<>(List.of(Pair.onePair(tmplId, "CT1"))));
        // Each org gets the same id on both sides, counting from 1 in argument order: param("A",
        // "B") gives A = 1 and B = 2 in both lists.
        long id = 1;
        for (String org : orgs) {
            param.getMyOrgList().add(Pair.onePair(id, org));
            param.getOpOrgList().add(Pair.onePair(id++, org));
        }
        return param;
    }

    /**
     * The scene's org structure plan over the CM model CM01: group G (CNY) above A and B, with the period mapping of the
     * scene's period 2024-02 to FY2024 / M02. Returns the plan's id.
     */
    public long orgPlan() {
        // These calls declare the entity each listed field refers to before records holding such
        // references are saved below.
        HostStore.reference("epml_effarc_plan", "model", "epbs_model");
        HostStore.reference("bcm_entitymembertree", "model", "epbs_model");
        HostStore.reference("epdm_disrcrange", "srcmodel", "epdm_dm");
        long cm = save("epbs_model", "number", "CM01", "shownumber", "CM01", "srcappnum", "cm").getLong("id");
        // An existing CNY record is reused, for example after rate has created it.
        DynamicObject cny = currency("CNY");
        // G is the root with parent 0; A and B sit under it with the same model and currency.
        long group = save("bcm_entitymembertree", "number", "G", "name", "集团", "parent", 0L, "model", cm, "currency", cny).getLong("id");
        for (String org : new String[]{"A", "B"}) {
            save("bcm_entitymembertree", "number", org, "name", org, "parent", group, "model", cm, "currency", cny);
        }
        long year = save("epbs_dimension", "model", cm, "number", "Year", "name", "财年", "dimtype", "Year").getLong("id");
        long month = save("epbs_dimension", "model", cm, "number", "Period", "name", "期间", "dimtype", "Period").getLong("id");
        long periodModel = DataModelPresetEnum.T_EPML_PERIOD.getId();
        // An fnumber preset on the period model serves as the source dimension the member map
        // matches the scene period against.
        long fnumber = save("epdm_dm_preset", "datamodel", periodModel, "mainmodel", periodModel, "field", "fnumber",
                "content", "编码", "datatype", "varchar").getLong("id");
        long memberMap = save("epdm_dimembermap", "number", "MM1", "name", "期间映射", "version", 1).getLong("id");
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("epdm_disrcrange");
        range.set("membermap", memberMap);
        range.set("version", 1);
        range.set("srcmodel", periodModel);
        range.set("srcmodeltype", "epdm_dm");
        range.getDynamicObjectCollection("entryentity").addNew().set("field", "fnumber");
        SaveServiceHelper.save(new DynamicObject[]{range});
        // The group map sends the scene period's number to FY2024 on the Year dimension and M02 on
        // the Period dimension.
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("epdm_digroupmap");
        map.set("srcrange", range.getLong("id"));
        DynamicObject src = map.getDynamicObjectCollection("isgroupsrcmapentry").addNew();
        src.set("srcdimension", fnumber);
        src.set("srcmembnumber", period.getString("number"));
        DynamicObjectCollection tar = map.getDynamicObjectCollection("isgrouptargmapentry");
        tar.addNew().set("tardimension", year);
        tar.get(0).set("tarmembnumber", "FY2024");
        tar.addNew().set("tardimension", month);
        tar.get(1).set("tarmembnumber", "M02");
        SaveServiceHelper.save(new DynamicObject[]{map});
        long plan = save("epml_effarc_plan", "number", "P1", "name", "合并架构", "app", "cm", "tarmodeltype", "epdm_ds_multi",
                "model", cm, "membermap", memberMap, "orgdim", "Entity", "orgscheme", "S", "scenario", "Actual").getLong("id");
        DynamicObject scenario = BusinessDataServiceHelper.loadSingle(sceneId, "epml_checkscenario");
        // The scenario is saved again with the plan, and its cached scene info is cleared, so
        // later loads pick up the plan.
        scenario.set("tarmodelplan", plan);
        SaveServiceHelper.save(new DynamicObject[]{scenario});
        CheckSceneServiceHelper.clearSceneInfoCache(sceneId);
        return plan;
    }

    /** An exchange rate of the scene's rate plan: one unit of {@code from} is {@code rate} of {@code to}. */
    public void rate(String from, String to, String rate) {
        // Both currencies are found or created first, and the rate is stored with the epoch as its
        // effective date.
        save("bd_exrate_tree", "exctable", ratePlanId, "orgcur", currency(from), "cur", currency(to),
                "excval", new BigDecimal(rate), "effectdate", new Date(0));
    }

    /**
     * Saves a new currency only when none with that number exists, so repeated calls reuse one
     * record.
     */
    private static DynamicObject currency(String number) {
        DynamicObject c = BusinessDataServiceHelper.loadSingle("bd_currency", new QFilter("number", "=", number).toArray());
        return c != null ? c : save("bd_currency", "number", number, "name", number);
    }

    /** The rows of a query on EPDM's route (column label to value). */
    public static List<Map<String, Object>> rows(String sql) {
        // Each row maps column labels to values in select-list order; the query binds no
        // parameters.
        return DB.query(DBRoute.of("epm.epdm"), sql, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    /**
     * keyValues alternates property names and values, so an odd count fails with
     * ArrayIndexOutOfBoundsException. The record is saved before it is returned, and callers read
     * its id straight away.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
