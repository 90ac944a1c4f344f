// Stand-in for the EPBS query request of a union (integrated-mode) model: the job spec JSON whose DATASET output is queried.
package kd.epm.epbs.business.mservice;

public class BizUnionJsonRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 1L;

    private final String json;

    public BizUnionJsonRequest(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
