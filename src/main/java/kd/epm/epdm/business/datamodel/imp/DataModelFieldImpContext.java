/*
 * Defines the Excel import template for data-model fields. getDefaultHeaderData lays out nine
 * columns in a fixed order, keyed "0" to "8". After the parent builds the template,
 * createTemplateData adds drop-down choice lists to the data type, label, type, required and
 * primary-key columns. The context also holds the id of the settings page that receives imported
 * rows and a map of existing fields, and the import handler reads both.
 */
package kd.epm.epdm.business.datamodel.imp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.enums.datamodel.FieldDataTypeEnum;
import kd.epm.epbs.common.enums.datamodel.FieldLabelEnum;
import kd.epm.epbs.common.enums.datamodel.FieldTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public class DataModelFieldImpContext extends ImportContext<Map<String,Object>> {

    /**
     * Page id of the open settings form whose fields entry receives the saved rows; the handler's
     * save does nothing while this is null.
     */
    private String settingPageId;

    /**
     * Existing-field map that the handler passes to its validator; the field is never reassigned,
     * so callers fill the instance returned by getOldFieldMap.
     */
    private Map<String, Integer> oldFieldMap = new HashMap<>(16);

    @Override
    protected ImportEntity createTemplateData(boolean isImport) {
        // The parent builds the template from getDefaultHeaderData, and its combo-box map is
        // modified in place, so the returned entity carries the lists added below.
        ImportEntity templateData=super.createTemplateData(isImport);
        Map<Integer,String[]> comboBoxList=templateData.getComboBoxList();
        // Inverts the sheet header map so each header's column key maps to the position parsed
        // from its entry key; with the order in getDefaultHeaderData, datatype maps to 1.
        // Collectors.toMap throws if two headers share a column key, and parseInt throws on a
        // non-numeric entry key.
        Map<String, Integer> headerIndexMap = templateData.getSheetHeaderMap().entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getValue().getColumnNum(), entry1 -> Integer.parseInt(entry1.getKey())));
        Integer dataTypeHeaderIndex = headerIndexMap.get(EpdmDmPresetEnum.datatype.s());
        // A column absent from the template gets no list, so each block below is skipped
        // independently.
        if(dataTypeHeaderIndex != null){
            comboBoxList.put(dataTypeHeaderIndex,
                    Arrays.stream(FieldDataTypeEnum.values()).map(FieldDataTypeEnum::getName).toArray(String[]::new));
        }
        // The label column gets the FieldTypeEnum names, which is the same enum the handler uses
        // to translate label.
        Integer fieldTypeHeaderIndex = headerIndexMap.get(EpdmDmPresetEnum.label.s());
        if(fieldTypeHeaderIndex != null){
            comboBoxList.put(fieldTypeHeaderIndex,
                    Arrays.stream(FieldTypeEnum.values()).map(FieldTypeEnum::getName).toArray(String[]::new));
        }

        // The type column gets the FieldLabelEnum names, which is the same enum the handler uses
        // to translate type.
        Integer fieldLabelHeaderIndex = headerIndexMap.get(EpdmDmPresetEnum.type.s());
        if(fieldLabelHeaderIndex != null){
            comboBoxList.put(fieldLabelHeaderIndex,
                    Arrays.stream(FieldLabelEnum.values()).map(FieldLabelEnum::getName).toArray(String[]::new));
        }

        Integer requiredHeaderIndex = headerIndexMap.get(EpdmDmPresetEnum.required.s());
        if(requiredHeaderIndex != null){
            // The two choices are loaded through ResManager so they follow the user's language.
            // The handler stores "1" only when the cell equals BooleanEnum.TRUE's name and stores
            // "0" otherwise.
            comboBoxList.put(requiredHeaderIndex,new String[]{ResManager.loadKDString("是","DataModelFieldImpContext_1","epm-epml-business"),ResManager.loadKDString("否","DataModelFieldImpContext_2","epm-epml-business")});
        }

        Integer isPrimaryHeaderIndex = headerIndexMap.get(EpdmDmPresetEnum.isprimary.s());
        if(isPrimaryHeaderIndex != null){
            // The primary-key column gets the same two-choice list as the required column.
            comboBoxList.put(isPrimaryHeaderIndex,new String[]{ResManager.loadKDString("是","DataModelFieldImpContext_1","epm-epml-business"),ResManager.loadKDString("否","DataModelFieldImpContext_2","epm-epml-business")});
        }

        return templateData;
    }

    @Override
    protected Map<String, Header> getDefaultHeaderData() {
        // 用于动态生存list的key，key的大小决影响sheet各列的位置
        Map<String, Header> headerData = new LinkedHashMap<>(32);
        // Each put uses size++, so the keys run from 0 to 8 in insertion order. Moving a line
        // moves that column and changes the index its drop-down gets in createTemplateData.
        int size = 0;
        // The third Header argument is a localized note for the column; the first three columns
        // carry a required note and a leading asterisk in their titles.
        headerData.put(String.valueOf(size++), new Header(EpdmDmPresetEnum.field.s(), ResManager.loadKDString("*字段名","DataModelFieldImpContext_3","epm-epml-business"),ResManager.loadKDString("必填项。","DataModelFieldImpContext_12","epm-epml-business")));
        headerData.put(String.valueOf(size++), new Header(EpdmDmPresetEnum.datatype.s(),ResManager.loadKDString("*数据类型","DataModelFieldImpContext_4","epm-epml-business"),ResManager.loadKDString("必填项。","DataModelFieldImpContext_12","epm-epml-business")));
        headerData.put(String.valueOf(size++), new Header(EpdmDmPresetEnum.content.s(), ResManager.loadKDString("*字段描述","DataModelFieldImpContext_5","epm-epml-business"),ResManager.loadKDString("必填项。","DataModelFieldImpContext_12","epm-epml-business")));
        headerData.put(String.valueOf(size++), new Header(EpdmDmPresetEnum.required.s(), ResManager.loadKDString("必填","DataModelFieldImpContext_6","epm-epml-business"),ResManager.loadKDString("非必填项，默认为“否”。","DataModelFieldImpContext_13","epm-epml-business")));
        headerData.put(String.valueOf(size++), new Header(EpdmDmPresetEnum.isprimary.s(), ResManager.loadKDString("主键","DataModelFieldImpContext_7","epm-epml-business"),ResManager.loadKDString("非必填项，默认为“否”。","DataModelFieldImpContext_13","epm-epml-business")));
        // The length note applies to varchar only, and the handler removes any length value for
        // other data types.
        headerData.put(String.valueOf(size++), new Header(EpdmDmPresetEnum.datalen.s(),ResManager.loadKDString("长度","DataModelFieldImpContext_8","epm-epml-business"), ResManager.loadKDString("数据类型为varchar时必录，数值范围[0,4000]。","DataModelFieldImpContext_14","epm-epml-business")));
        headerData.put(String.valueOf(size++),new Header(EpdmDmPresetEnum.label.s(), ResManager.loadKDString("字段类型","DataModelFieldImpContext_9","epm-epml-business"),ResManager.loadKDString("非必填项，默认为“度量”。","DataModelFieldImpContext_15","epm-epml-business")));
        headerData.put(String.valueOf(size++), new Header(EpdmDmPresetEnum.type.s(),ResManager.loadKDString("字段标签","DataModelFieldImpContext_10","epm-epml-business"),ResManager.loadKDString("非必填项，默认为“其他”。","DataModelFieldImpContext_16","epm-epml-business")));
        // The isunique column is the only one given an empty note.
        headerData.put(String.valueOf(size++), new Header(EpdmDmPresetEnum.isunique.s(), ResManager.loadKDString("备注","DataModelFieldImpContext_11","epm-epml-business"),""));
        return headerData;
    }

    @Override
    public String getTemplateName() {
        // The template name is loaded through ResManager, so it follows the user's language.
        return ResManager.loadKDString("通用数据表模型字段","DataModelFieldImpContext_17","epm-epml-business");
    }

    public String getSettingPageId() {
        return settingPageId;
    }

    public void setSettingPageId(String settingPageId) {
        this.settingPageId = settingPageId;
    }

    /**
     * Returns the live map rather than a copy, so entries a caller adds are seen by the validator
     * the handler builds.
     */
    public Map<String, Integer> getOldFieldMap() {
        return oldFieldMap;
    }
}
