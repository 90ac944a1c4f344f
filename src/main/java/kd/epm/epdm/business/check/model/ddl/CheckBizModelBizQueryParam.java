/*
 * Query parameters whose selected columns are full select-field objects instead of plain keys; the
 * key set seen by users of the base class is derived from their aliases.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

public class CheckBizModelBizQueryParam extends CheckBizModelQueryParam {

    /**
     * 查询选择的字段，别名作为字段标识
     */
    private Set<BizDataModelRequest.SelectField> selectFields;

    public CheckBizModelBizQueryParam(long sceneId, CheckMainModelTypeEnum modelType) {
        super(sceneId, modelType);
    }

    public Set<BizDataModelRequest.SelectField> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<BizDataModelRequest.SelectField> selectFields) {
        this.selectFields = selectFields;
    }

    /**
     * Builds a fresh set on each call, so adding keys to the result changes nothing and
     * setSelectFieldKeys has no effect here; selectFields must be set first, because it is
     * streamed without a null check.
     */
    @Override
    public Set<String> getSelectFieldKeys() {
        return getSelectFields().stream().map(BizDataModelRequest.SelectField::getAlias).collect(Collectors.toSet());
    }
}
