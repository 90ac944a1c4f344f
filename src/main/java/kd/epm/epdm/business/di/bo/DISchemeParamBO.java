/*
 * Holder for one scheme parameter: name, whether it may be empty, whether it is preset or custom,
 * the mapped source parameter code and a default value. canbenull and issyspreset hold the string
 * codes "1" or "2" named by the constants below.
 */
package kd.epm.epdm.business.di.bo;

public class DISchemeParamBO {
    /**
     * 参数名称
     */
    private String paramname;

    /**
     * 允许为空 1：是；2：否
     */
    private String canbenull;

    /**
     * 预置类型 1：预置；2：自定义
     */
    private String issyspreset;

    /**
     * 映射参数编码
     */
    private String srcparamnumber;

    /**
     * 默认值
     */
    private String defaultvalue;

    /**
     * Codes for issyspreset: PRESET is "1" and CUSTOMIZE is "2".
     */
    public static final String PRESET = "1";
    public static final String CUSTOMIZE = "2";
    /**
     * Codes for canbenull. Writing CANBENULL.equals(p.getCanbenull()) returns false instead of
     * throwing when the field is null.
     */
    public static final String CANBENULL = "1";
    public static final String NOT_CANBENUMM = "2";

    public String getParamname() {
        return paramname;
    }

    public void setParamname(String paramname) {
        this.paramname = paramname;
    }

    public String getCanbenull() {
        return canbenull;
    }

    public void setCanbenull(String canbenull) {
        this.canbenull = canbenull;
    }

    public String getIssyspreset() {
        return issyspreset;
    }

    public void setIssyspreset(String issyspreset) {
        this.issyspreset = issyspreset;
    }

    public String getSrcparamnumber() {
        return srcparamnumber;
    }

    public void setSrcparamnumber(String srcparamnumber) {
        this.srcparamnumber = srcparamnumber;
    }

    /**
     * The default value is kept as raw text; no type conversion happens here.
     */
    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }
}
