// Stand-in for the EPBS query request on a table: the table, its route and data link, plus what a business model query takes.
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;

public class BizTableRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 1L;

    private String table;
    private String dbRoute;
    private String link;

    public BizTableRequest(String table) {
        this(table, null, null);
    }

    public BizTableRequest(String table, String dbRoute, String link) {
        this.table = table;
        this.dbRoute = dbRoute;
        this.link = link;
    }

    public String getTable() {
        return table;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public String getLink() {
        return link;
    }

    /** The route the table is on: the given one, else EPDM's. */
    public DBRoute route() {
        return dbRoute == null || dbRoute.trim().isEmpty() ? EPDMConstant.getDBRoute() : DBRoute.of(dbRoute);
    }

    /** Selects the given columns, or (fields null and all) every column of the table. */
    public void buildSelectField(Collection<String> fields, boolean all) {
        List<SelectField> selects = new ArrayList<>();
        Collection<String> columns = fields != null ? fields : !all ? new ArrayList<>()
                : DB.query(route(), "select * from " + table + " where 1=0", rs -> {
                    List<String> list = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        list.add(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT));
                    }
                    return list;
                });
        for (String c : columns) {
            selects.add(new SelectField(c, c));
        }
        setSelects(selects);
    }
}
