/*
 * Mutable bean for one fetch field of an integration scheme: its code, name, preset flag, linked
 * base data entity, creator id and creation time. Every accessor reads or writes its field
 * directly, with no checks or defaults.
 */
package kd.epm.epdm.business.di.bo;

import java.util.Date;

/**
 * 集成方案的取数字段（基础实体关联字段）
 */
public class DIBaseAttrBO {

    // 字段编码
    private String number;
    // 字段名称
    private String name;
    // 是否系统预置
    private Boolean issys;
    // 关联基础资料实体
    private String entitynumber;
    private Long creator;
    private Date createtime;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * issys is a boxed Boolean that stays null until setIssys is called, so unboxing the result
     * directly can throw.
     */
    public Boolean getIssys() {
        return issys;
    }

    public void setIssys(Boolean issys) {
        this.issys = issys;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

}
