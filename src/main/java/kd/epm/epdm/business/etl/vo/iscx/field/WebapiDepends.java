/*
 * Records one Web API dependency read from a row: a fixed type, the referenced API's id, its alias
 * and its connector.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.bos.dataentity.entity.DynamicObject;

public class WebapiDepends implements IField {
    /**
     * Unannotated, so serialized as id.
     */
    private String id;
    @JsonProperty("web_api_type")
    private String webapiType;
    @JsonProperty("web_api_id")
    private String webapiId;
    @JsonProperty("api_alias")
    private String apiAlias;
    @JsonProperty("api_connector")
    private String apiConnector;


    /**
     * webapiType is always the constant isc_apic_webapi, whatever the row holds. The id comes from
     * the depence_api reference object, so that reference must be non-null. The spellings depence
     * and depens are the row's column names and must match them exactly.
     */
    @Override
    public WebapiDepends init(DynamicObject object) {
        this.setId(object.getString("id"));
        this.setWebapiType("isc_apic_webapi");
        this.setWebapiId(object.getDynamicObject("depence_api").getString("id"));
        this.setApiAlias(object.getString("depens_api_alias"));
        this.setApiConnector(object.getString("depence_api_connector"));
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWebapiType() {
        return webapiType;
    }

    public void setWebapiType(String webapiType) {
        this.webapiType = webapiType;
    }

    public String getWebapiId() {
        return webapiId;
    }

    public void setWebapiId(String webapiId) {
        this.webapiId = webapiId;
    }

    public String getApiAlias() {
        return apiAlias;
    }

    public void setApiAlias(String apiAlias) {
        this.apiAlias = apiAlias;
    }

    public String getApiConnector() {
        return apiConnector;
    }

    public void setApiConnector(String apiConnector) {
        this.apiConnector = apiConnector;
    }
}
