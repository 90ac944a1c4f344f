/*
 * Serializable description of one model field or dimension: id, number, name, member-model type
 * and the multidimensional dimension type. The dimension type is stored as a code string and
 * mapped back to MDDimTypeEnum only when asked.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

/**
 * 模型字段（维度）信息
 */
public class FieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    // 字段类型/维度成员模型
    private String type;
    // 多维维度类型，见 MDDimTypeEnum
    private String mdDimType;

    public FieldInfo() {
    }

    /**
     * Leaves id, type and mdDimType null.
     */
    public FieldInfo(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * Scans every MDDimTypeEnum value and returns the first whose type code equals mdDimType. It
     * returns null when mdDimType is null or matches no value, so callers must check the result.
     */
    public MDDimTypeEnum getMdDimTypeEnum() {
        for (MDDimTypeEnum typeEnum : MDDimTypeEnum.values()) {
            if (typeEnum.getType().equals(mdDimType)) {
                return typeEnum;
            }
        }
        return null;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMdDimType() {
        return mdDimType;
    }

    public void setMdDimType(String mdDimType) {
        this.mdDimType = mdDimType;
    }

}
