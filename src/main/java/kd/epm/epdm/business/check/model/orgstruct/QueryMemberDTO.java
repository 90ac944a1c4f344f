/*
 * Carries the parameters of a dimension member query: model, dimension and scheme numbers, a
 * permission type and user id, a checkEffective flag, and scenario, year and period numbers. It is
 * a serializable bean with no logic. The object fields start null and checkEffective starts false,
 * so a caller sets only what a query needs.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.io.Serializable;

public class QueryMemberDTO implements Serializable {
    /**
     * An explicit serial id keeps serialized forms readable across compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = -6793487294981775093L;

    private String modelNum;
    private String dimNum;
    private String schemeNum;
    private String permType;
    private Long userId;
    /**
     * Being primitive, this field, unlike the others, can never be null; it defaults to false.
     */
    private boolean checkEffective = false;
    private String scenarioNum;
    private String yearNum;
    private String periodNum;


    public String getScenarioNum() {
        return scenarioNum;
    }

    public void setScenarioNum(String scenarioNum) {
        this.scenarioNum = scenarioNum;
    }

    public String getYearNum() {
        return yearNum;
    }

    public void setYearNum(String yearNum) {
        this.yearNum = yearNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public boolean isCheckEffective() {
        return checkEffective;
    }

    public void setCheckEffective(boolean checkEffective) {
        this.checkEffective = checkEffective;
    }

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getSchemeNum() {
        return schemeNum;
    }

    public void setSchemeNum(String schemeNum) {
        this.schemeNum = schemeNum;
    }

    public String getPermType() {
        return permType;
    }

    public void setPermType(String permType) {
        this.permType = permType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
