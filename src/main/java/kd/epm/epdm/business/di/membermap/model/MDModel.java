/*
 * Serializable description of a multidimensional model: the app code, model id and display number,
 * the business model (data set) id and number, and a flag for the consolidation or budget system.
 * Instances come from one of three constructors and are then completed through setters.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;

/**
 * 多维模型信息：所属产品、模型与业务模型（数据集）
 */
public class MDModel implements Serializable {

    private static final long serialVersionUID = 1L;

    // 产品编码，见 AppTypeEnum
    private String app;
    private Long modelId;
    // 模型展示编码
    private String showNumber;
    // 业务模型/数据集id
    private Long busModelId;
    private String busModelNumber;
    // 合并或预算的体系
    private boolean cmOrEb;

    public MDModel() {
    }

    public MDModel(String app, Long modelId, Long busModelId) {
        this.app = app;
        this.modelId = modelId;
        this.busModelId = busModelId;
    }

    /**
     * Delegates to the three-argument constructor for app, model id and business model id, then
     * adds the two display numbers; cmOrEb stays false.
     */
    public MDModel(String app, Long modelId, String showNumber, Long busModelId, String busModelNumber) {
        this(app, modelId, busModelId);
        this.showNumber = showNumber;
        this.busModelNumber = busModelNumber;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public String getBusModelNumber() {
        return busModelNumber;
    }

    public void setBusModelNumber(String busModelNumber) {
        this.busModelNumber = busModelNumber;
    }

    public boolean isCmOrEb() {
        return cmOrEb;
    }

    public void setCmOrEb(boolean cmOrEb) {
        this.cmOrEb = cmOrEb;
    }

}
