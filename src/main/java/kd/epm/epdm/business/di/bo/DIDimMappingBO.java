/*
 * Mutable bean for one dimension mapping: code, name, mapping type, priority, sequence, creator
 * data, and the lists of source and target dimension entries. It only holds values and does no
 * validation or ordering of its own.
 */
package kd.epm.epdm.business.di.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 维度映射：映射类型、源维度与目标维度
 */
public class DIDimMappingBO {

    // 目标来自星瀚多维模型
    public static final String TAGBYFROM_CQ = "1";
    // 源来自取数字段（epdm_dibaseentlist）
    public static final String TAGBYFROM_OTHER = "2";

    // 编码：目标维度-源维度
    private String number;
    private String name;
    // 映射类型，见 DimMappTypeEnum
    private String mappedtype;
    /**
     * priority and sequence are primitive ints, so they read 0 rather than null until set.
     */
    private int priority;
    private int sequence;
    private Long creator;
    private Date createtime;
    /**
     * Both lists start empty with capacity 4, so a fresh object never returns null from getSrcList
     * or getTarList; the setters replace the list wholesale and store whatever is passed,
     * including null.
     */
    private List<DIDimMappingSrcBO> srcList = new ArrayList<>(4);
    private List<DIDimMappingTarBO> tarList = new ArrayList<>(4);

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

    public String getMappedtype() {
        return mappedtype;
    }

    public void setMappedtype(String mappedtype) {
        this.mappedtype = mappedtype;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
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

    /**
     * Returns the held list itself, so entries added through the result change this mapping.
     */
    public List<DIDimMappingSrcBO> getSrcList() {
        return srcList;
    }

    public void setSrcList(List<DIDimMappingSrcBO> srcList) {
        this.srcList = srcList;
    }

    public List<DIDimMappingTarBO> getTarList() {
        return tarList;
    }

    public void setTarList(List<DIDimMappingTarBO> tarList) {
        this.tarList = tarList;
    }

}
