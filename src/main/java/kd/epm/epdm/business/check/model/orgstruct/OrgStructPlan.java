/*
 * Holds the settings of one organization-structure plan document: its identity and type, the
 * source model, a target model, a business model id, a member mapping plan, the organization
 * dimension and scheme, and a consolidation scenario. It is a plain serializable bean with a
 * getter and setter for each field and no logic or validation, so any field may be null until it
 * is set. EMPTY_DATA provides a shared instance with every field unset.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;

public class OrgStructPlan implements Serializable {

    /**
     * Shared and mutable, since the setters are public: a setter call on this constant is seen by
     * every holder of it.
     */
    public final static OrgStructPlan EMPTY_DATA = new OrgStructPlan();

    /**
     * Fixed at 1 so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private Long id;//单据id
    private String number;//单据编码
    private ILocaleString name;//单据名称
    private DISrcrangePresetEnum modelType;//方案类型
    /*************************************方案来源模型***************************************/
    private AppTypeEnum appType;//模型的角色
    private Long modelId;//方案来源模型id
    /**
     * modelId, cubeNumber and modelShowNumber are independent fields. modelShowNumber is not
     * derived from cubeNumber in this class, so callers must set each one themselves.
     */
    private String cubeNumber;//方案来源模型编码
    private String modelShowNumber;//方案来源模型编码拆解后半段（去掉数据库名称前缀）
    /*************************************目的模型（非合并模型）***************************************/
    private Long tarModelId;//目的模型id
    private String tarModelNumber;//目的模型编码
    private String tarModelBaseType;
    /**
     * tarModel is set separately from tarModelId, tarModelNumber and tarModelBaseType. No code
     * here keeps the four in agreement, so a caller who changes the target model must update all
     * of them.
     */
    private ModelInfo tarModel;
    /*************************************业务模型 投资模型***************************************/
    private Long bizModelId;
    /*************************************映射方案***************************************/
    private Long memberMapId;//成员映射方案id
    private String memberMapNumber;//成员映射方案编码
    /*************************************组织维度单据配置***************************************/
    private String orgDimNumber;//组织维度
    private String orgSchemeNumber;//组织维度方案
    /*************************************合并业务***************************************/
    private String scenarioNumber;//合并业务-场景

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public DISrcrangePresetEnum getModelType() {
        return modelType;
    }

    public void setModelType(DISrcrangePresetEnum modelType) {
        this.modelType = modelType;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public void setAppType(AppTypeEnum appType) {
        this.appType = appType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getModelShowNumber() {
        return modelShowNumber;
    }

    public void setModelShowNumber(String modelShowNumber) {
        this.modelShowNumber = modelShowNumber;
    }

    public Long getTarModelId() {
        return tarModelId;
    }

    public void setTarModelId(Long tarModelId) {
        this.tarModelId = tarModelId;
    }

    public String getTarModelNumber() {
        return tarModelNumber;
    }

    public void setTarModelNumber(String tarModelNumber) {
        this.tarModelNumber = tarModelNumber;
    }

    public String getTarModelBaseType() {
        return tarModelBaseType;
    }

    public void setTarModelBaseType(String tarModelBaseType) {
        this.tarModelBaseType = tarModelBaseType;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public ModelInfo getTarModel() {
        return tarModel;
    }

    public void setTarModel(ModelInfo tarModel) {
        this.tarModel = tarModel;
    }

    public Long getMemberMapId() {
        return memberMapId;
    }

    public void setMemberMapId(Long memberMapId) {
        this.memberMapId = memberMapId;
    }

    public String getMemberMapNumber() {
        return memberMapNumber;
    }

    public void setMemberMapNumber(String memberMapNumber) {
        this.memberMapNumber = memberMapNumber;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    public void setOrgDimNumber(String orgDimNumber) {
        this.orgDimNumber = orgDimNumber;
    }

    public String getOrgSchemeNumber() {
        return orgSchemeNumber;
    }

    public void setOrgSchemeNumber(String orgSchemeNumber) {
        this.orgSchemeNumber = orgSchemeNumber;
    }

    public String getScenarioNumber() {
        return scenarioNumber;
    }

    public void setScenarioNumber(String scenarioNumber) {
        this.scenarioNumber = scenarioNumber;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }
}
