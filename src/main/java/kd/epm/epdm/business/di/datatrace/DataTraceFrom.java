/*
 * Serializable record of where one cell value came from. DataTrace2FromService deep-copies it by
 * serialization, reads fy and pd for the year and period columns, si and ei for the scheme and
 * execution columns, and stores the whole object as JSON in the datafrom column.
 */
package kd.epm.epdm.business.di.datatrace;

import java.io.Serializable;
import java.util.Date;

/**
 * 单元格数据来源：按短属性名序列化保存到数据追溯表
 */
public class DataTraceFrom implements Serializable {

    /**
     * Fixed at 1, so serialized copies stay readable as long as field changes keep the stream
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    // 来源类型，见 DataTraceSourceEnum
    private String f;
    // 来源数据id
    private Long fi;
    // 数值
    private String m;
    // 财年
    private String fy;
    // 期间
    private String pd;
    // 模型id
    private Long mdi;
    // 修改人
    private Long mi;
    // 更新时间
    private Date ud;
    // 集成方案id
    private Long si;
    // 执行记录id
    private Long ei;
    // 扩展信息(json)
    private String d;

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public Long getFi() {
        return fi;
    }

    public void setFi(Long fi) {
        this.fi = fi;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getFy() {
        return fy;
    }

    public void setFy(String fy) {
        this.fy = fy;
    }

    public String getPd() {
        return pd;
    }

    public void setPd(String pd) {
        this.pd = pd;
    }

    public Long getMdi() {
        return mdi;
    }

    public void setMdi(Long mdi) {
        this.mdi = mdi;
    }

    public Long getMi() {
        return mi;
    }

    public void setMi(Long mi) {
        this.mi = mi;
    }

    public Date getUd() {
        return ud;
    }

    public void setUd(Date ud) {
        this.ud = ud;
    }

    public Long getSi() {
        return si;
    }

    public void setSi(Long si) {
        this.si = si;
    }

    public Long getEi() {
        return ei;
    }

    public void setEi(Long ei) {
        this.ei = ei;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

}
