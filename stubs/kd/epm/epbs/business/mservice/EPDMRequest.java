// Stand-in for the EPBS data service request base: app, model, data link and route, filters, paging and the request status.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.database.EpdmWhere;

public class EPDMRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String app;
    private String model;
    private String link;
    private String dbRoute;
    private String action;
    private String pkey;
    private List<EPDMFilter> filters = new ArrayList<>();
    private int page = 1;
    private int total;
    private int lastPage;
    private String status = "0";
    private boolean oraLike;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPkey() {
        return pkey;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }

    public List<EPDMFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    /** The status of the request's query task ("0" new, "1" running, "2" failed, "3" done). */
    public String status() {
        return status;
    }

    public void status(String status) {
        this.status = status;
    }

    public boolean isOraLike() {
        return oraLike;
    }

    public void setOraLike(boolean oraLike) {
        this.oraLike = oraLike;
    }

    /** The condition of a request that sets no filter. */
    public String getDefWhere() {
        return EpdmWhere.DEFAULT_CONDITION;
    }

    /** The filters and-ed together as a where condition with '?' values. */
    public EpdmWhere where() {
        return where(null);
    }

    protected EpdmWhere where(String extra) {
        List<Object> vars = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        if (extra != null && !extra.trim().isEmpty()) {
            sb.append('(').append(extra.trim()).append(')');
        }
        for (EPDMFilter f : filters) {
            if (f == null || f.getField() == null) {
                continue;
            }
            sb.append(sb.length() > 0 ? " AND " : "").append(f.toSql(vars));
        }
        return sb.length() == 0 ? new EpdmWhere(getDefWhere()) : new EpdmWhere(sb.toString(), vars.toArray());
    }
}
