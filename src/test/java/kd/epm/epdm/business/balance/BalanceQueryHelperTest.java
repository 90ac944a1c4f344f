/*
 * Tests that registering a data model as a ledger query generates a list form for it, and that the
 * form follows later changes to the model. The model helper saves two data model records and one
 * preset row per field. The first, table-type record carries the id; a companion record at id +
 * 100 carries the table name. Each preset row is described as {field, data type, primary flag,
 * label} and numbered in order. columns renders the form's list columns with hidden ones marked,
 * so each expected list checks both order and visibility. The test also covers a varchar primary
 * key, a model without a key and removal of a registration.
 */
package kd.epm.epdm.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.datamodel.helper.DataModelMetadataOp;

/** A ledger-query model gets generated list metadata: entity fields by data type, list columns, system fields hidden. */
class BalanceQueryHelperTest extends HostTest {

    /**
     * Each field spec is {field name, data type, isprimary, label}; the content is L_ plus the
     * field name and dseq counts 1, 2, 3 in the order the specs are given.
     */
    private static void model(long resId, String table, Object[]... fields) {
        save("epdm_dm", "id", resId, "number", table, "name", table, "type", "DataModel.Table", "modifytime", new Date(0));
        save("epdm_dm", "id", resId + 100, "table", table);
        int seq = 0;
        for (Object[] f : fields) {
            save("epdm_dm_preset", "datamodel", resId, "mainmodel", resId + 100, "field", f[0], "datatype", f[1], "isprimary", f[2],
                    "label", f[3], "content", "L_" + f[0], "dseq", ++seq);
        }
    }

    private static List<String> columns(CustomizedFormBuilder form) {
        // A column whose visible setting equals the empty string gets the suffix (hidden), so the
        // list shows which columns are listed but not shown.
        return form.getListColumnAp().stream().map(c -> ((ListColumnAp) c).getListFieldId() + ("".equals(((ControlAp<?>) c).getVisible()) ? "(hidden)" : ""))
                .collect(Collectors.toList());
    }

    @Test
    void queryModelsGetGeneratedListMetadata() {
        model(310L, "t_ledger", new Object[]{"fid", "long", true, "3"}, new Object[]{"forg", "varchar", false, "1"},
                new Object[]{"famount", "decimal", false, "2"}, new Object[]{"fdate", "datetime", false, "1"});

        // Registering 310 twice must leave a single entry: queryAllDatamodelIds below lists 310
        // once, followed by the preset balance model.
        BalanceQueryHelper.addQueryDatamodel(310L);
        BalanceQueryHelper.addQueryDatamodel(310L);
        BalanceQueryHelper.addQueryDatamodel(DataModelPresetEnum.T_EPM_BALANCE.getId());

        // Generated forms are numbered epdm_table_ plus the model id, while the preset balance
        // model maps to the existing epdm_balance form.
        String formNumber = BalanceQueryHelper.queryDatamodelEntityId(310L);
        assertEquals("epdm_table_310", formNumber);
        assertEquals("epdm_balance", BalanceQueryHelper.queryDatamodelEntityId(DataModelPresetEnum.T_EPM_BALANCE.getId()));
        assertEquals(List.of(310L, DataModelPresetEnum.T_EPM_BALANCE.getId()), BalanceQueryHelper.queryAllDatamodelIds());
        CustomizedFormBuilder form = CustomizedFormBuilder.loadFormModelMeta(formNumber);
        BaseEntity root = (BaseEntity) form.getEntityMeta().getItems().get(0);
        assertEquals("t_ledger", root.getTableName());
        // The long key fid gives primary key type 1; the varchar key of model 320 below gives 0.
        assertEquals(1, root.getPkType());
        assertEquals(List.of("fid:BigIntField", "forg:TextField", "famount:DecimalField", "fdate:DateTimeField"),
                form.getEntityMeta().getItems().stream().filter(i -> i instanceof Field).map(i -> i.getKey() + ":" + i.getClass().getSimpleName()).toList());
        // fseq leads the list, and the primary key fid is listed but hidden.
        assertEquals(List.of("fseq", "fid(hidden)", "forg", "famount", "fdate"), columns(form));

        // a new field of the model shows after the update check; a model without primary key gets no metadata
        save("epdm_dm_preset", "datamodel", 310L, "mainmodel", 410L, "field", "fqty", "datatype", "integer", "content", "L_fqty", "dseq", 5);
        // The new fqty preset points to mainmodel 410, the companion record of 310 (310 + 100). A
        // new modifytime and a cleared thread cache make checkUpdate work on the changed model.
        // The physical table is created with the fqty column first.
        DynamicObject dm = BusinessDataServiceHelper.loadSingle(310L, "epdm_dm");
        dm.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dm});
        ThreadCache.clear();
        sql("epm.epdm", "create table t_ledger (fid bigint, forg varchar(10), famount decimal(10,2), fdate timestamp, fqty int)");
        new DataModelMetadataOp(310L).checkUpdate();
        form = CustomizedFormBuilder.loadFormModelMeta(formNumber);
        assertEquals(List.of("fseq", "fid(hidden)", "forg", "famount", "fdate", "fqty"), columns(form));
        // reduce((a, b) -> b) keeps the last entity field, so fqty must be appended after the
        // existing four fields.
        assertEquals("fqty:IntegerField", form.getEntityMeta().getItems().stream().filter(i -> i instanceof Field)
                .map(i -> i.getKey() + ":" + i.getClass().getSimpleName()).reduce((a, b) -> b).orElse(""));

        // Model 320 has a single varchar primary field, and its metadata is generated directly
        // through gen rather than by registration.
        model(320L, "t_code", new Object[]{"fnumber", "varchar", true, "1"});
        new DataModelMetadataOp(320L).gen();
        BaseEntity codeRoot = (BaseEntity) CustomizedFormBuilder.loadFormModelMeta("epdm_table_320").getEntityMeta().getItems().get(0);
        assertEquals("fnumber", codeRoot.getPkFieldName());
        assertEquals(0, codeRoot.getPkType());
        model(330L, "t_nokey", new Object[]{"fname", "varchar", false, "1"});
        // Model 330 has no primary field, so registration throws and no form number is recorded
        // for it.
        assertEquals("数据模型未设置主键。", assertThrows(KDBizException.class, () -> BalanceQueryHelper.addQueryDatamodel(330L)).getMessage());
        assertNull(BalanceQueryHelper.queryDatamodelEntityId(330L));

        // Deleting the registration removes the model's form mapping.
        BalanceQueryHelper.delQueryDatamodel(310L);
        assertNull(BalanceQueryHelper.queryDatamodelEntityId(310L));
    }
}
