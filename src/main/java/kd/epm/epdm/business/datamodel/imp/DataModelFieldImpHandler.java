/*
 * Turns rows from an uploaded field sheet into entries of an open settings form. transDataList
 * walks the sheet rows up to the context limit and skips empty ones; it rewrites display text into
 * stored codes, validates each row and records errors by sheet row number. save then writes the
 * accepted rows into the form's fields entry, but only if no row failed. The errorCount field
 * links the two steps, so transDataList must run before save on the same handler.
 */
package kd.epm.epdm.business.datamodel.imp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.datamodel.BooleanEnum;
import kd.epm.epbs.common.enums.datamodel.FieldDataTypeEnum;
import kd.epm.epbs.common.enums.datamodel.FieldLabelEnum;
import kd.epm.epbs.common.enums.datamodel.FieldTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epdm.business.datamodel.valid.DataModelFieldValidator;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;

public class DataModelFieldImpHandler extends ExcelImportHandler<DataModelFieldImpContext,Map<String,Object>> implements ICloseCallBack {

    /**
     * Count of rows rejected by transDataList; it only grows, and any non-zero value stops save.
     */
    private int errorCount;

    public DataModelFieldImpHandler(DataModelFieldImpContext context) {
        super(context);
    }

    @Override
    protected List<Map<String, Object>> transDataList(WorkBookData workBookData, ValidResult<String> importResult) {
        List<Map<String,Object>> rowList=workBookData.getFieldDataList();
        List<Map<String,Object>> finalRowList=new ArrayList<>(16);
        // One validator, built with the context's existing-field map, checks every row of this
        // sheet.
        DataModelFieldValidator fieldValidator=new DataModelFieldValidator(getContext().getOldFieldMap(),false);
        for(int i = 0; i <rowList.size(); i++){
            Map<String,Object> row=rowList.get(i);
            // Rows are indexed from 0, so indexes 0 through the limit are processed; with a limit
            // of 100 the loop stops at the 102nd row.
            if(i>getContext().getLimit()){
                break;
            }
            //空数据跳过
            if(row.isEmpty()){
                continue;
            }
            // Translation runs before validation, so the validator sees stored codes such as "1"
            // and "0" rather than the sheet's display text.
            translateFieldData(row);
            //加导入模板头数行索引、和从1开始计数
            int rowIndex=i+getContext().getHeaderRowIndex()+2;
            String errorMes=fieldValidator.validate(row,rowIndex);
            if(errorMes!=null){
                importResult.setOk(false);
                // The error is keyed by that sheet row number, and a failed row is left out of the
                // returned list.
                importResult.getValidResultMap().put(String.valueOf(rowIndex),errorMes);
                errorCount++;
            }else{
                finalRowList.add(row);
            }
        }
        return finalRowList;
    }

    private void translateFieldData(Map<String, Object> row){
        String fieldName=getStrVal(row,EpdmDmPresetEnum.field.s());
        if(fieldName!=null){
            // Locale.ROOT keeps the lowercasing independent of the server locale.
            row.put(EpdmDmPresetEnum.field.s(),fieldName.toLowerCase(Locale.ROOT));
        }
        FieldDataTypeEnum dataTypeEnum=FieldDataTypeEnum.getEnumByName(getStrVal(row,EpdmDmPresetEnum.datatype.s()));
        if(dataTypeEnum!=null){
            row.put(EpdmDmPresetEnum.datatype.s(),dataTypeEnum.getValue());
            // Length is kept only for varchar; for other types any length from the sheet is
            // dropped.
            if(dataTypeEnum!=FieldDataTypeEnum.VARCHAR){
                row.remove(EpdmDmPresetEnum.datalen.s());
            }
        }else{
            // Blank or unrecognized data type text is removed instead of being kept as display
            // text.
            row.remove(EpdmDmPresetEnum.datatype.s());
        }
        String required=getStrVal(row, EpdmDmPresetEnum.required.s());
        // Only an exact match with the true name gives "1"; a blank, missing or any other value
        // gives "0".
        if(BooleanEnum.TRUE.getName().equals(required)){
            row.put(EpdmDmPresetEnum.required.s(),"1");
        }else{
            row.put(EpdmDmPresetEnum.required.s(),"0");
        }
        String isPrimary=getStrVal(row, EpdmDmPresetEnum.isprimary.s());
        if(BooleanEnum.TRUE.getName().equals(isPrimary)){
            row.put(EpdmDmPresetEnum.isprimary.s(),"1");
        }else{
            row.put(EpdmDmPresetEnum.isprimary.s(),"0");
        }
        FieldTypeEnum fieldTypeEnum=FieldTypeEnum.getEnumByName(getStrVal(row,EpdmDmPresetEnum.label.s()));
        // A blank or unknown label falls back to METRIC, so this key is always set.
        if(fieldTypeEnum==null){
            fieldTypeEnum=FieldTypeEnum.METRIC;
        }
        row.put(EpdmDmPresetEnum.label.s(),fieldTypeEnum.getValue());


        FieldLabelEnum fieldLabelEnum=FieldLabelEnum.getEnumByName(getStrVal(row,EpdmDmPresetEnum.type.s()));
        // A blank or unknown type falls back to OTHER, so this key is always set.
        if(fieldLabelEnum==null){
            fieldLabelEnum=FieldLabelEnum.OTHER;
        }
        row.put(EpdmDmPresetEnum.type.s(),fieldLabelEnum.getValue());


    }
    @Override
    public void save(List<Map<String, Object>> maps) {
        DataModelFieldImpContext context=getContext();
        String settingPageId=context.getSettingPageId();
        // With no target page, or with no accepted rows, there is nothing to write.
        if(settingPageId==null||maps.isEmpty()){
            return;
        }
        // A single rejected row blocks the whole save, so the form never receives part of a sheet.
        if(errorCount>0){
            return;
        }
        // The view is looked up in the current session, and a null result skips the save.
        IFormView view=SessionManager.getCurrent().getView(settingPageId);
        if(view!=null){
            IDataModel model=view.getModel();
            // All entry rows are created in one call, and their indexes pair with maps in list
            // order, so the nth map fills newRowIndex[n].
            int[] newRowIndex =model.batchCreateNewEntryRow(EpdmDatamodelTableEnum.fields.s(),maps.size());
            int seq=0;
            for(Map<String,Object> rowData:maps){
                int index= newRowIndex[seq];
                // Each row key is used directly as an entry field name; keys that
                // translateFieldData removed, such as datalen for non-varchar types, are simply
                // not set.
                rowData.forEach((key,val)->{
                    model.setValue(key,val,index);
                });
                seq++;
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    /**
     * Returns the cell as text via toString, or null when the key is missing or holds null.
     */
    public String getStrVal(Map<String,Object> rowData,String key){
        Object val=rowData.get(key);
        if(val==null){
            return null;
        }
        return val.toString();
    }
}
