// Stand-in for the EPBS data engine's database input parameters: SQL, its parameters, the route and the algo key.
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;

public class InputSourceDbParamEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sql;
    private String route;
    private String algoKey;
    private ParamEntity[] params;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public void setAlgoKey(String algoKey) {
        this.algoKey = algoKey;
    }

    public ParamEntity[] getParams() {
        return params;
    }

    public void setParams(ParamEntity[] params) {
        this.params = params;
    }
}
