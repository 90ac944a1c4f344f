package kd.epm.epdm.business.di;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import kd.bos.orm.HostStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.SaveDataBean;
import kd.epm.epdm.business.di.membermap.model.SrcRange;

/** Seeds a simple member map as its form saves it: preset folders, one source range under "Table", one rule 1001 -> 6001. */
public final class MemberMapSeed {

    /**
     * The saved number is "MM" plus this id, so tests that assert "MM900" depend on it.
     */
    public static final long MAP_ID = 900L;
    /** Relational data models: source (field account, id 11) and target (field faccount, id 21). */
    public static final long SRC_MODEL = 31L;
    public static final long TAR_MODEL = 32L;

    private MemberMapSeed() {
    }

    /**
     * Field rows 11 and 21 are saved first, because their ids are reused below as the source and
     * target dimension of the rule.
     */
    public static SrcRange saveSimpleMap() {
        field(11L, SRC_MODEL, "account", "科目");
        field(21L, TAR_MODEL, "faccount", "报表项目");
        return saveMap(MAP_ID, SRC_MODEL, "account", 11L, new ModelInfo("epdm_dm", TAR_MODEL, List.of("faccount")), 21L,
                new String[][]{{"1001", "现金", "6001", "收入"}});
    }

    /**
     * Saves member map {@code mapId} (version 1) as its form does: the preset folders and one source range of
     * {@code srcField} (field id {@code srcFieldId}) of relational model {@code srcModel} under "Table",
     * with one rule per {srcNumber, srcName, tarNumber, tarName} into target dimension {@code tarDimId}.
     */
    public static SrcRange saveMap(long mapId, long srcModel, String srcField, long srcFieldId, ModelInfo tarModel, long tarDimId,
                                   String[][] rules) {
        // Registers the reference from a rule's srcrange to epdm_disrcrange before any rule is
        // saved.
        HostStore.reference("epdm_digroupmap", "srcrange", "epdm_disrcrange");
        DIMemberMapHelper helper = DIMemberMapHelper.get();
        // The preset ranges come back as Public, Olap, Table. The new range is appended after
        // them, so a query lists it fourth.
        List<SrcRange> ranges = helper.createPresetSrcRange(mapId, "5");
        // get() throws NoSuchElementException if the presets ever lack "Table".
        SrcRange table = ranges.stream().filter(r -> "Table".equals(r.getNumber())).findFirst().get();
        SrcRange child = new SrcRange();
        child.setId(ID.genLongId());
        child.setNumber("acct");
        child.setName(new LocaleString("科目"));
        child.setParent(table.getId());
        child.setMembermap(mapId);
        child.setType("5");
        // For the first version, the version group is the range's own id.
        child.setVersionGroup(child.getId());
        child.setSrcmodel(new ModelInfo("epdm_dm", srcModel, List.of(srcField)));
        ranges.add(child);

        MemberMap map = new MemberMap();
        map.setId(mapId);
        map.setNumber("MM" + mapId);
        map.setName(new LocaleString("科目映射"));
        map.setVersion(1);
        map.setTarModel(tarModel);
        map.setAllSrcRanges(ranges);

        List<DynamicObject> saved = new java.util.ArrayList<>();
        int order = 1;
        for (String[] r : rules) {
            DynamicObject rule = helper.createGroupmapDyn();
            rule.set("srcrange", child.getId());
            // dseq steps by 5 per rule: the first rule gets 5, the second 10.
            rule.set("dseq", order * 5);
            // The export reads this level as the priority column (1000) and order as the next
            // column (1).
            rule.set("level", 1000);
            rule.set("order", order++);
            rule.set("computeoprt", "1");
            rule.set("weight", 1);
            DynamicObject src = rule.getDynamicObjectCollection("isgroupsrcmapentry").addNew();
            src.set("srcdimension", srcFieldId);
            src.set("srcmembnumber", r[0]);
            src.set("srcmembname", r[1]);
            src.set("scope", "1");
            DynamicObject tar = rule.getDynamicObjectCollection("isgrouptargmapentry").addNew();
            tar.set("tardimension", tarDimId);
            tar.set("tarmembnumber", r[2]);
            tar.set("tarmembname", r[3]);
            saved.add(rule);
        }
        // The rules are saved under the new range's id. The second list is passed empty.
        SaveDataBean bean = new SaveDataBean(child.getId(), saved, Collections.emptyList(), null);
        bean.setMemberMap(map);
        helper.saveData(bean);
        return child;
    }

    /** The member map as the form shows it: ranges with their text, both models with their fields. */
    public static MemberMap loadForForm() {
        DIMemberMapHelper helper = DIMemberMapHelper.get();
        MemberMap map = helper.queryMemberMap(MAP_ID);
        helper.buildModelInfoFields(map.getTarModel());
        List<SrcRange> ranges = helper.querySrcRanges(MAP_ID, null);
        // Preset ranges are dropped, so only user ranges such as "acct" get their text and model
        // fields built.
        ranges.removeIf(SrcRange::getIspreset);
        for (SrcRange r : ranges) {
            helper.buildSrcRangeText(r);
            helper.buildModelInfoFields(r.getSrcmodel());
        }
        map.setAllSrcRanges(ranges);
        return map;
    }

    /**
     * The row id is what a rule stores as its source or target dimension.
     */
    public static void field(long id, long model, String field, String label) {
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject("epdm_dm_preset");
        f.set("id", id);
        f.set("datamodel", model);
        f.set("field", field);
        f.set("content", label);
        f.set("datatype", "varchar");
        SaveServiceHelper.save(new DynamicObject[]{f});
    }
}
