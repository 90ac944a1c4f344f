/*
 * Builds the list-view layout for a base-data form from a JSON array of preset field maps, and
 * keeps that layout in line with the array. Each map holds "field", "label", "data_type" and an
 * optional "hidden" entry. buildListMetaTemplate creates a complete layout when the form has none.
 * When a layout exists, it compares the existing scheme filter columns and list columns with the
 * preset field numbers, and rebuilds either group when the sets differ or the data model was
 * modified after the form. Each place that reads a "field" value lower-cases it with the English
 * locale, so comparisons and generated keys match. genTable separately maps each preset field to
 * an entity field type on a form builder.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.QingViewAp;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.form.BizModelMetaDataHelper;
import kd.epm.epbs.common.form.CustomizedFormBuilder;

public class DataModelMetaDataHelper {

    /**
     * buildSchemeFilter strips this prefix from scheme filter column ids to recover the field
     * number, so an id of "schemefilteramount" yields "amount"; ids no longer than the prefix are
     * skipped.
     */
    private static final String SCHEME_ID_PREFIX = "schemefilter";
    private static final String COMMON_ID_PREFIX = "commonfilter";


    /**
     * Returns whether the form metadata changed. A missing list layout is created in full and
     * always reports true. Otherwise the result is true if the filter panel had to be expanded or
     * if either column group was rebuilt. Every presetFields element must be a map whose "field"
     * is a non-null String, or the casts and toLowerCase calls throw.
     */
    public static boolean buildListMetaTemplate(FormMetadata formMeta, LocaleString title, JSONArray presetFields, long dataModelModifyTime) {
        BasedataFormAp basedataFormAp = (BasedataFormAp) formMeta.getRootAp();
        FormMetadata basedataFormApListMeta = basedataFormAp.getListMeta();
        if (basedataFormApListMeta != null) {
            boolean isUpdate = false;
            FilterContainerAp filterContainerAp = (FilterContainerAp) basedataFormApListMeta.getItems()
                    .stream()
                    .filter(f -> f instanceof FilterContainerAp)
                    .findFirst().orElse(null);
            if (filterContainerAp != null) {
                // A filter panel that starts collapsed is switched to expanded, and that switch
                // alone counts as an update.
                if (filterContainerAp.isDefCollapse()) {
                    filterContainerAp.setDefCollapse(false);
                    isUpdate = true;
                }
            }
            // Forces a rebuild even when the field numbers match, so changed labels reach the
            // layout. For example, a form modified at 1000 ms against a model time of 2000 ms
            // gives true. getModifyDate must not be null.
            boolean needUpdate = formMeta.getModifyDate().getTime() < dataModelModifyTime;
            // isUpdate is threaded through each step, so any step that reports a change makes the
            // final result true.
            isUpdate = buildSchemeFilter(presetFields, basedataFormApListMeta, isUpdate, needUpdate);
            isUpdate = buildCommonFilter(presetFields, basedataFormApListMeta, isUpdate);
            isUpdate = buildListColumns(presetFields, basedataFormApListMeta, isUpdate, needUpdate);
            return isUpdate;
        }
        createNewListMetaTemplate(formMeta, title, presetFields, basedataFormAp);
        return true;
    }

    private static boolean buildCommonFilter(JSONArray presetFields, FormMetadata basedataFormApListMeta, boolean isUpdate) {
        return isUpdate;
    }

    /**
     * Compares the preset field numbers with the field numbers recovered from existing scheme
     * filter columns. Columns whose field name contains ".number" are left out of the comparison,
     * but the rebuild removes every scheme filter column, those included. With presets {a, b} and
     * columns for a and b, nothing changes unless needUPdate is set; with presets {a, b, c}, all
     * columns are dropped and three new ones are appended.
     */
    private static boolean buildSchemeFilter(JSONArray presetFields, FormMetadata basedataFormApListMeta, boolean isUpdate, boolean needUPdate) {
        Set<String> allPresetFields = allPresetFields(presetFields);
        Set<String> schemeNumberSet = basedataFormApListMeta.getItems()
                .stream()
                .filter(b -> b instanceof SchemeFilterColumnAp)
                .filter(s -> s.getId() != null && s.getId().length() > SCHEME_ID_PREFIX.length())
                .filter(s -> !((SchemeFilterColumnAp) s).getFieldName().contains(".number"))
                .map(s -> s.getId()
                        .substring(SCHEME_ID_PREFIX.length()))
                .collect(Collectors.toSet());
        // Set equality ignores order, so reordering the preset fields alone does not trigger a
        // rebuild unless needUPdate is true.
        if (!allPresetFields.equals(schemeNumberSet) || needUPdate) {
            basedataFormApListMeta.getItems()
                    .removeIf(item -> item instanceof SchemeFilterColumnAp);
            buildSchemeFilterColumns(basedataFormApListMeta, presetFields);
            isUpdate = true;
        }
        return isUpdate;
    }

    /**
     * Assembles a new list layout as a flat item list linked by parentId. The root
     * "subformdesigner" holds the filter container, toolbar and bill list. The filter container
     * holds the fast search, filter grid and scheme filter views. The bill list holds the grid and
     * analysis views, and the grid holds the columns.
     */
    private static void createNewListMetaTemplate(FormMetadata formMeta,
                                                  LocaleString title,
                                                  JSONArray presetFields,
                                                  BasedataFormAp basedataFormAp) {
        FormMetadata listMeta = new FormMetadata();
        listMeta.setId(DB.genStringId(""));
        listMeta.setKey("subformdesigner");
        listMeta.setModelType("BillListCardViewModel");
        listMeta.setBizappId(formMeta.getBizappId());
        listMeta.setName(title);
        // The layout is attached first and filled afterwards through the same listMeta reference.
        basedataFormAp.setListMeta(listMeta);

        ListFormAp listFormAp = new ListFormAp();
        listFormAp.setId(DB.genStringId(""));
        listFormAp.setKey("subformdesigner");
        listFormAp.setLanguage(Lang.zh_CN.toString());
        listFormAp.setAlignItems("stretch");
        listFormAp.setLockStyle(2);
        listFormAp.setPkId("2NQBZU//++MS");
        listFormAp.setDirection("column");
        listFormAp.setWrap(false);
        listFormAp.setName(formMeta.getName());
        listMeta.getItems().add(listFormAp);

        FilterContainerAp filterContainerAp = new FilterContainerAp();
        // This fixed id is the parentId of the three filter views added below.
        filterContainerAp.setId("_FilterContainer_");
        filterContainerAp.setKey("_FilterContainer_");
        filterContainerAp.setGrow(0);
        filterContainerAp.setDefCollapse(false);
        filterContainerAp.setParentId("subformdesigner");
        listMeta.getItems().add(filterContainerAp);

        FastSearchGridViewAp fastSearchGridViewAp = new FastSearchGridViewAp();
        fastSearchGridViewAp.setId("fastsearchgridview");
        fastSearchGridViewAp.setKey("fastsearchgridview");
        fastSearchGridViewAp.setParentId("_FilterContainer_");
        fastSearchGridViewAp.setName(new LocaleString("fastsearchgridview"));
        fastSearchGridViewAp.setVisible("");
        listMeta.getItems().add(fastSearchGridViewAp);

        FilterGridViewAp filterGridViewAp = new FilterGridViewAp();
        filterGridViewAp.setId("filtergridview");
        filterGridViewAp.setKey("filtergridview");
        filterGridViewAp.setParentId("_FilterContainer_");
        filterGridViewAp.setName(new LocaleString("filtergridview"));
        listMeta.getItems().add(filterGridViewAp);


        // buildCommonFilterColumns adds no items.
        buildCommonFilterColumns(listMeta, presetFields);

        SchemeFilterViewAp schemeFilterViewAp = new SchemeFilterViewAp();
        schemeFilterViewAp.setId("schemefilterview");
        schemeFilterViewAp.setKey("schemefilterview");
        schemeFilterViewAp.setParentId("_FilterContainer_");
        schemeFilterViewAp.setName(new LocaleString("schemefilterview"));
        listMeta.getItems().add(schemeFilterViewAp);

        // Adds one scheme filter column per preset field, created by
        // BizModelMetaDataHelper.createSchemeFilterColumn; buildSchemeFilter later finds these
        // columns by their type.
        buildSchemeFilterColumns(listMeta, presetFields);

        ToolbarAp toolbarAp = new ToolbarAp();
        toolbarAp.setId("_toolbar_");
        toolbarAp.setKey("_toolbar_");
        toolbarAp.setParentId("subformdesigner");
        toolbarAp.setName(new LocaleString("_toolbar_"));
        listMeta.getItems().add(toolbarAp);

        BillListAp billListAp = new BillListAp();
        billListAp.setId("_BillList_");
        billListAp.setKey("_BillList_");
        billListAp.setQueryType("1");
        billListAp.setEntityId(formMeta.getEntityId());
        billListAp.setParentId("subformdesigner");
        billListAp.setName(formMeta.getName());
        listMeta.getItems().add(billListAp);

        // The sequence column uses list field id "fseq". buildListColumns leaves it out of both
        // its comparison and its removal, so it survives every rebuild.
        ListColumnAp seqCol = new ListColumnAp();
        seqCol.setId(DB.genStringId(""));
        seqCol.setKey("listcolumnap");
        seqCol.setListFieldId("fseq");
        seqCol.setColumnOrderAndFilter("1");
        seqCol.setSeqColumnType("EntitySeq");
        seqCol.setOrder("NotOrder");
        // The label comes from a resource key with Chinese default text and is stored under zh_CN.
        seqCol.setName(new LocaleString(Lang.zh_CN.toString(),
                ResManager.loadKDString("序号", "BizModelMetaDataHelper_1", "epm-epbs-common", new Object[0])));
        seqCol.setParentId("gridview");
        listMeta.getItems().add(seqCol);

        // Appends one list column per preset field after the sequence column.
        buildListColumns(listMeta, presetFields);

        ListGridViewAp listGridViewAp = new ListGridViewAp();
        listGridViewAp.setId("gridview");
        listGridViewAp.setKey("gridview");
        listGridViewAp.setParentId("_BillList_");
        listGridViewAp.setName(new LocaleString(Lang.zh_CN.toString(),
                ResManager.loadKDString("表格视图", "BizModelMetaDataHelper_2", "epm-epbs-common", new Object[0])));
        listMeta.getItems().add(listGridViewAp);

        QingViewAp qingViewAp = new QingViewAp();
        qingViewAp.setVisible("default");
        qingViewAp.setId("qingview");
        qingViewAp.setKey("qingview");
        qingViewAp.setParentId("_BillList_");
        qingViewAp.setName(new LocaleString(Lang.zh_CN.toString(),
                ResManager.loadKDString("轻分析视图", "BizModelMetaDataHelper_3", "epm-epbs-common", new Object[0])));
        listMeta.getItems().add(qingViewAp);
    }

    /**
     * Adds one entity field per preset field. "data_type" is converted by iscxToEpdmType and then
     * resolved by getBy. INTEGER maps to IntegerField, LONG to BigIntField, DATETIME to
     * DateTimeField, and DECIMAL, BIGDECIMAL, DOUBLE or FLOAT to DecimalField. Anything else,
     * including a null result from getBy, falls to TextField.
     */
    public static void genTable(JSONArray presetFields, CustomizedFormBuilder builder) {
        presetFields.forEach(presetField -> {
            Map<String, Object> fieldMap = (Map<String, Object>) presetField;
            String number = ((String) fieldMap.get("field")).toLowerCase(Locale.ENGLISH);
            String name = (String) fieldMap.get("label");
            DataModelFieldDataTypeEnum dataType = DataModelFieldDataTypeEnum.getBy(DataModelFieldDataTypeEnum.iscxToEpdmType((String) fieldMap.get("data_type")));
            if (dataType == DataModelFieldDataTypeEnum.INTEGER) {
                builder.addEntityField(IntegerField.class, null, number, name, number, null);
            } else if (dataType == DataModelFieldDataTypeEnum.LONG) {
                builder.addEntityField(BigIntField.class, null, number, name, number, null);
            } else if (dataType == DataModelFieldDataTypeEnum.DATETIME) {
                builder.addEntityField(DateTimeField.class, null, number, name, number, null);
            } else if (dataType == DataModelFieldDataTypeEnum.DECIMAL || dataType == DataModelFieldDataTypeEnum.BIGDECIMAL || dataType == DataModelFieldDataTypeEnum.DOUBLE || dataType == DataModelFieldDataTypeEnum.FLOAT) {
                builder.addEntityField(DecimalField.class, null, number, name, number, null);
            } else {
                // 默认文本类型
                builder.addEntityField(TextField.class, null, number, name, number, null);
            }

        });
    }

    /**
     * Appends without checking for duplicates, so a field repeated in presetFields yields two
     * columns, while allPresetFields counts it once.
     */
    private static void buildSchemeFilterColumns(FormMetadata listMeta, JSONArray presetFields) {

        presetFields.forEach(presetField -> {
            Map<String, Object> fieldMap = (Map<String, Object>) presetField;
            String number = ((String) fieldMap.get("field")).toLowerCase(Locale.ENGLISH);
            String name = (String) fieldMap.get("label");
            listMeta.getItems()
                    .add(BizModelMetaDataHelper.createSchemeFilterColumn(number, name, false));
        });
    }

    private static void buildCommonFilterColumns(FormMetadata listMeta, JSONArray presetFields) {
        // No common filter columns are generated.
    }

    /**
     * Collecting into a set removes duplicates, so ["Amount", "amount"] becomes {"amount"}.
     */
    private static Set<String> allPresetFields(JSONArray presetFields) {

        return presetFields.stream()
                .map(e -> ((String) ((Map<String, Object>) e).get("field")).toLowerCase(Locale.ENGLISH))
                .collect(Collectors.toSet());
    }

    /**
     * Compares the list field ids of all columns except "fseq" with the preset field numbers and
     * rebuilds the columns when they differ or needUPdate is set. Presets {a, b} against columns
     * fseq, a, b leave the layout unchanged; presets {a} drop columns a and b and append a new
     * column a.
     */
    private static boolean buildListColumns(JSONArray presetFields, FormMetadata basedataFormApListMeta, boolean isUpdate, boolean needUPdate) {
        Set<String> allPresetFields = allPresetFields(presetFields);
        Set<String> listColumnSet = basedataFormApListMeta.getItems()
                .stream()
                .filter(b -> (b instanceof ListColumnAp) && !((ListColumnAp) b).getListFieldId().equals("fseq"))
                .map(s -> ((ListColumnAp) s).getListFieldId())
                .collect(Collectors.toSet());
        if (!allPresetFields.equals(listColumnSet) || needUPdate) {
            basedataFormApListMeta.getItems()
                    .removeIf(item -> item instanceof ListColumnAp && !((ListColumnAp) item).getListFieldId().equals("fseq"));
            buildListColumns(basedataFormApListMeta, presetFields);
            isUpdate = true;
        }
        return isUpdate;
    }

    /**
     * Appends one column per preset field. A column is hidden only when "hidden" is Boolean.TRUE,
     * so the string "true" or a missing entry leaves the column visible.
     */
    protected static void buildListColumns(FormMetadata listMeta, JSONArray presetFields) {

        presetFields.forEach(presetField -> {
            Map<String, Object> fieldMap = (Map<String, Object>) presetField;
            String number = ((String) fieldMap.get("field")).toLowerCase(Locale.ENGLISH);
            String name = (String) fieldMap.get("label");
            boolean hidden = Boolean.TRUE.equals(fieldMap.get("hidden"));
            listMeta.getItems()
                    .add(createListColumn(number, name, hidden));
        });
    }

    /**
     * The label is passed as the argument to a "%s" resource pattern. Each call generates a new id
     * through DB.genStringId, so rebuilt columns never reuse the ids of the columns they replace.
     * A hidden column gets an empty visible value.
     */
    private static ListColumnAp createListColumn(String number, String name, boolean hidden) {
        LocaleString displayName = new LocaleString(ResManager.loadKDString("%s", "BizModelMetaDataHelper_5", "epm-epbs-common", new Object[]{name}));
        ListColumnAp col = new ListColumnAp();
        col.setId(DB.genStringId(""));
        col.setKey("listcolumnap");
        col.setListFieldId(number);
        col.setColumnOrderAndFilter("1");
        col.setOrder("NotOrder");
        col.setName(displayName);
        col.setParentId("gridview");
        if (hidden) {
            col.setVisible("");
        }
        return col;
    }

}
