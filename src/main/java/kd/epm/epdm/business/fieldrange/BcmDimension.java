/*
 * Dimension whose values come from DynamicObject rows and whose member picker is served by the CM
 * application. parseRange turns each row's mnum1, mname1, mid1 and filltypevalue1 columns into a
 * MemberRange. buildF7 writes those same columns back as the picker's preselection. It also looks
 * up the dimension id for the model and asks the remote MemberF7Service which form to open.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

@JsonTypeName(value = "BcmDimension")
public class BcmDimension extends Dimension {

    public BcmDimension(){
    }

    public BcmDimension(String number, String name, boolean mustInput) {
        super(number, name, mustInput);
    }

    /**
     * Only DynamicObject input is handled. Anything else yields null, which Item.setValue skips.
     */
    @Override
    protected Range parseRange(Object rangeVal) {
        MemberRange range = null;
        if (rangeVal instanceof DynamicObject) {
            DynamicObject memberObj = (DynamicObject) rangeVal;
            range = new MemberRange();
            String number = memberObj.getString("mnum1");
            range.setMemberName(memberObj.getString("mname1"));
            range.setMemberNumber(number);
            range.setMemberId(memberObj.getLong("mid1"));
            range.setScope(memberObj.getInt("filltypevalue1"));
            // A row counts as a member when its number exists and has no colon. For example, "D01"
            // gives true, while "D01:x" or a null number gives false.
            range.setMember(number != null && !number.contains(":"));
        }
        return range;
    }

    @Override
    public FormShowParameter buildF7(IFormView formView) {
        Map<String, Object> params = new HashMap<>(16);
        // The cast expects the view's "modelId" custom param to be a Long or absent.
        Long modelId = (Long) formView.getFormShowParameter().getCustomParam("modelId");
        params.put("modelId", modelId);
        String dimNumber = getNumber();
        // The result data maps each dimension id to attributes that include "number".
        EpbsOperationResult allDimenNumberByModel = AppBizServiceHelper.proxy(AppTypeEnum.CM).getAllDimenNumberByModel(modelId, 0L);
        Map<Long, Map<String, Object>> allDimBcm = (Map<Long, Map<String, Object>>) allDimenNumberByModel.getData();
        if (allDimBcm != null) {
            for (Map.Entry<Long, Map<String, Object>> entry : allDimBcm.entrySet()) {
                Map<String, Object> value = entry.getValue();
                // The first entry whose number equals this dimension's number supplies
                // dimensionId. If nothing matches or the data is null, the key is left out of
                // params.
                if (dimNumber.equals(value.get("number"))) {
                    params.put("dimensionId", entry.getKey());
                    break;
                }
            }
        }


        // Each stored range becomes one preselection row carrying the same column names that
        // parseRange reads.
        List<Map<String, Object>> dataMap = new ArrayList<>(16);
        List<Range> valList = getValList();
        if (valList != null) {
            // Rows are numbered from 1 in list order. Two ranges therefore give seq 1 and 2.
            int seq = 1;
            for (Range val : valList) {
                // This assumes every stored Range is a MemberRange, which is all that parseRange
                // produces.
                MemberRange memberRange = (MemberRange) val;
                Map<String, Object> memberMap = new HashMap<>(2);
                memberMap.put("seq", seq);
                memberMap.put("mid1", memberRange.getMemberId());
                memberMap.put("mnum1", memberRange.getMemberNumber());
                memberMap.put("mname1", memberRange.getMemberName());
                // The scope is passed as a string here, although parseRange reads it with getInt.
                memberMap.put("filltypevalue1", String.valueOf(memberRange.getScope()));
                dataMap.add(memberMap);
                seq++;
            }
        }
        // "selected" is sent only when at least one range exists.
        if (!dataMap.isEmpty()) {
            params.put("selected", SerializationUtils.toJsonString(dataMap));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // The remote call receives all of params and returns the form id, an optional caption and
        // optional extra custom params.
        Map<String, Object> f7Params = (Map<String, Object>) DispatchServiceHelper.invokeBizService(AppTypeEnum.CM.getColudNum(),
                AppTypeEnum.CM.getAppId(),
                "MemberF7Service",
                "openMultiF7",
                new Object[]{
                        params
                });
        // On a null reply, a bare FormShowParameter with no form id is returned.
        if (f7Params != null) {
            String formId = (String) f7Params.get("formId");
            formShowParameter.setFormId(formId);
            // Local params are copied first, so service-supplied customParams with the same key
            // overwrite them.
            formShowParameter.getCustomParams().putAll(params);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            String caption = (String) f7Params.get("caption");
            if (caption != null) {
                formShowParameter.setCaption(caption);
            }
            Map<String, Object> customParams = (Map<String, Object>) f7Params.get("customParams");
            if (customParams != null) {
                formShowParameter.getCustomParams().putAll(customParams);
            }
        }
        return formShowParameter;
    }
}
