/*
 * Serializable view object for a member mapping scheme, carrying its id, number, localized name
 * and version together with the mapping kind taken from VOEnum.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 成员映射方案的展示对象：按映射类型区分简单、组合与特殊组合映射
 */
public class MemAndComVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private LocaleString name;
    private int version;
    /**
     * Defaults to S, simple mapping, so objects built by either constructor count as simple until
     * setType is called.
     */
    private VOEnum type = VOEnum.S;

    public MemAndComVO() {
    }

    /**
     * Sets no type, so the default S remains.
     */
    public MemAndComVO(Long id, String number, LocaleString name, int version) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.version = version;
    }

    /**
     * S 简单映射，C1 组合映射，C2 特殊组合映射
     */
    public enum VOEnum {
        S, C1, C2
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public VOEnum getType() {
        return type;
    }

    public void setType(VOEnum type) {
        this.type = type;
    }

}
