// Stand-in for the EPBS data query request on a data model: select fields, custom where, orders, grouping and paging.
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;

public class EPDMDataRequest extends EPDMRequest {

    private static final long serialVersionUID = 1L;

    private int size = 20;
    private String customWhere;
    private List<EPDMOrder> ords = new ArrayList<>();
    private List<String> selectFields = new LinkedList<>();
    private EPDMGroup group;
    private boolean needComputeJob;
    private String cache;
    private boolean gotopage;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getCustomWhere() {
        return customWhere;
    }

    public void setCustomWhere(String customWhere) {
        this.customWhere = customWhere;
    }

    public List<EPDMOrder> getOrds() {
        return ords;
    }

    public void setOrds(List<EPDMOrder> ords) {
        this.ords = ords;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public EPDMGroup getGroup() {
        return group;
    }

    public void setGroup(EPDMGroup group) {
        this.group = group;
    }

    public boolean isNeedComputeJob() {
        return needComputeJob;
    }

    public void setNeedComputeJob(boolean needComputeJob) {
        this.needComputeJob = needComputeJob;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public boolean isGotopage() {
        return gotopage;
    }

    public void setGotopage(boolean gotopage) {
        this.gotopage = gotopage;
    }

    /** The custom where (with or without the WHERE keyword) and the filters, and-ed together. */
    @Override
    public EpdmWhere where() {
        String custom = customWhere == null ? null : customWhere.trim();
        if (custom != null && custom.toLowerCase(Locale.ROOT).startsWith("where")) {
            custom = custom.substring(5).trim();
        }
        return where(custom);
    }

    /** The column alias of an aggregated field, e.g. SUM of famount gives SUM_famount. */
    public String getGroupFieldAlias(DataQueryGroupActionEnum action, String field, boolean isClickhouse) {
        return validityContent((action == null ? "GROUP" : action.name()) + "_" + field);
    }

    /** The content as a valid column alias: characters other than letters, digits and '_' become '_'. */
    public String validityContent(String content) {
        if (content == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(content.length());
        content.trim().codePoints().forEach(c -> sb.appendCodePoint(Character.isLetterOrDigit(c) || c == '_' ? c : '_'));
        if (sb.length() > 0 && Character.isDigit(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }
}
