// Stand-in for the EPBS open API dimension query parameter: model show number, business model number and report type.
package kd.epm.epbs.business.openapi;

import java.io.Serializable;

public class DimQueryParamApi implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelShowNumber;
    private String bizModelNumber;
    private String reportType;

    public DimQueryParamApi() {
    }

    public DimQueryParamApi(String modelShowNumber, String bizModelNumber) {
        this.modelShowNumber = modelShowNumber;
        this.bizModelNumber = bizModelNumber;
    }

    public String getModelShowNumber() {
        return modelShowNumber;
    }

    public void setModelShowNumber(String modelShowNumber) {
        this.modelShowNumber = modelShowNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }
}
