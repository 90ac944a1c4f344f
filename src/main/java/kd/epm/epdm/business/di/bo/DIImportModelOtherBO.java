/*
 * Holder for one extra model-import setting. It records a dimension member (id, type and number),
 * the scope that member defines together with the scope type, and an import mode id. MEMBER and
 * ATTR are the string codes "1" for member and "2" for attribute.
 */
package kd.epm.epdm.business.di.bo;

public class DIImportModelOtherBO {
    /**
     * 维度成员
     */
    private Long dimmemberid;

    /**
     * 维度类型
     */
    private String dimtype;

    /**
     * Member number stored beside dimmemberid; the two are set independently and nothing keeps
     * them in step.
     */
    private String membernumber;

    /**
     * 定义范围（成员：类型为数据；属性：类型为具体属性值）
     */
    private String scope;

    /**
     * 定义范围类型
     */
    private String scopetype;

    /**
     * 模式（升层/ 不升层）
     */
    private Long importmode;
    //成员
    public static final String MEMBER = "1";
    //属性
    public static final String ATTR = "2";

    /**
     * scopetype is a free String that this class never checks against MEMBER or ATTR, so any
     * comparison happens with equals in the caller.
     */
    public String getScopetype() {
        return scopetype;
    }

    public void setScopetype(String scopetype) {
        this.scopetype = scopetype;
    }

    public Long getDimmemberid() {
        return dimmemberid;
    }

    public void setDimmemberid(Long dimmemberid) {
        this.dimmemberid = dimmemberid;
    }

    public String getDimtype() {
        return dimtype;
    }

    public void setDimtype(String dimtype) {
        this.dimtype = dimtype;
    }

    public String getMembernumber() {
        return membernumber;
    }

    public void setMembernumber(String membernumber) {
        this.membernumber = membernumber;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * The mode is a boxed Long rather than an enum, and is null when unset.
     */
    public Long getImportmode() {
        return importmode;
    }

    public void setImportmode(Long importmode) {
        this.importmode = importmode;
    }
}
