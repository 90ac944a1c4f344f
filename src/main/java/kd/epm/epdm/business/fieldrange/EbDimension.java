/*
 * Dimension whose values come from list rows picked in a member selector served by the EB
 * application. parseRange turns each row into a MemberRange and also remembers a view id from the
 * row data. buildF7 sends that view id, the model numbers and the current selections to the remote
 * MemberF7Service. Because viewId is set only while parsing, setValue must have seen a row
 * carrying a view id before buildF7 can pass one.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.IDUtils;

@JsonTypeName(value = "EbDimension")
public class EbDimension extends Dimension {
    /**
     * This field is set only by parseRange and is never reset. When several rows carry a view id,
     * the last one parsed wins, and the value survives later setValue calls.
     */
    private Long viewId;

    public EbDimension() {
    }

    public EbDimension(String number, String name, boolean mustInput) {
        super(number, name, mustInput);
    }

    /**
     * Only ListSelectedRow input is handled. Other inputs yield null and are skipped by
     * Item.setValue.
     */
    @Override
    protected Range parseRange(Object rangeVal) {
        MemberRange range = null;
        if (rangeVal instanceof ListSelectedRow) {
            range = new MemberRange();
            ListSelectedRow member = (ListSelectedRow) rangeVal;
            Map<String, Object> rowData = member.getDataMap();
            Long memberId = (Long) member.getPrimaryKeyValue();
            // Without row data, the range keeps scope 10 and is treated as a member.
            int scope = 10;
            String memberName = member.getName();
            String memberNumber = member.getNumber();
            boolean isMember = true;
            Long _viewId = null;
            if (rowData != null) {
                // A type value of exactly "1" marks a member. Any other value, including a missing
                // one, clears the flag.
                isMember = "1".equals(rowData.get("type"));
                _viewId = (Long) rowData.get("viewid");
                // The scope must be present as a numeric string. A missing or non-numeric value
                // makes parseInt throw.
                scope = Integer.parseInt((String) rowData.get("scope"));
            }
            // The view id is stored only when IDUtils accepts it as non-empty, so an earlier view
            // id is not overwritten by an empty one.
            if (IDUtils.isNotEmptyLong(_viewId)) {
                viewId = _viewId;
            }
            range.setMemberId(memberId);
            range.setMemberName(memberName);
            range.setMemberNumber(memberNumber);
            range.setMember(isMember);
            range.setScope(scope);
        }

        return range;
    }

    public Long getViewId() {
        return viewId;
    }

    @Override
    public FormShowParameter buildF7(IFormView formView) {
        Map<String, Object> params = new HashMap<>(16);
        //业务模型编码
        params.put("databaseNumber", formView.getFormShowParameter().getCustomParam("modelNumber"));
        //立方体编码
        params.put("cubeNumber", formView.getFormShowParameter().getCustomParam("bizModelNumber"));
        //维度编码
        params.put("dimensionNumber", getNumber());
        //视图ID
        params.put("viewId", viewId);

        // Each selection is wrapped as {"dataMap": {"id", "scope"}}, with the scope as a string.
        List<Map<String, Object>> dataMap = new ArrayList<>(16);
        List<Range> valList = getValList();
        if (valList != null) {
            valList.forEach(val -> {
                MemberRange memberRange = (MemberRange) val;
                Map<String, Object> memberMap = new HashMap<>(2);
                memberMap.put("id", memberRange.getMemberId());
                memberMap.put("scope", String.valueOf(memberRange.getScope()));
                Map<String, Object> rowMap = new HashMap<>(1);
                rowMap.put("dataMap", memberMap);
                dataMap.add(rowMap);
            });
        }
        // "selected" is added only when there is at least one range.
        if (!dataMap.isEmpty()) {
            params.put("selected", SerializationUtils.toJsonString(dataMap));
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // 返回参数Map<String,Object>: formId， paramKey， paramValue
        Map<String, Object> f7Params = (Map<String, Object>) DispatchServiceHelper.invokeBizService(AppTypeEnum.EB.getColudNum(),
                AppTypeEnum.EB.getAppId(),
                "MemberF7Service",
                "openMultiF7",
                new Object[]{
                        params
                });
        // A null reply leaves a bare FormShowParameter with no form id.
        if (f7Params != null) {
            // The extra pair named by the reply is added to params before params is copied, so it
            // reaches the opened form.
            params.put((String) f7Params.get("paramKey"), f7Params.get("paramValue"));
            String formId = (String) f7Params.get("formId");
            formShowParameter.setFormId(formId);
            formShowParameter.getCustomParams().putAll(params);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        return formShowParameter;
    }
}
