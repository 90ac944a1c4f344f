/*
 * Holder for the target side of one dimension mapping, with the same shape as DIDimMappingSrcBO
 * plus a list of target default-member entries. The scalar fields start null and the list starts
 * empty.
 */
package kd.epm.epdm.business.di.bo;

import java.util.ArrayList;
import java.util.List;

public class DIDimMappingTarBO {
	/**
	 * 目标映射方式
	 */
    private String tagbyfrom;
    /**
     * 目标维度类型
     */
    private String tagdimtype;
    /**
     * 目标维度ID
     */
    private Long tagdimension;
    /**
     * 维度编码
     */
    private String tagdimensionnum;
    /**
     * 序号
     */
    private Long seq;
    

    /**
     * Starts as an empty list so callers can add entries without a null check.
     */
    private List<DIDimMappingTarDefBO> dimMappingTarDefList = new ArrayList<>(16);

    public String getTagdimensionnum() {
		return tagdimensionnum;
	}

	public void setTagdimensionnum(String tagdimensionnum) {
		this.tagdimensionnum = tagdimensionnum;
	}

	/**
	 * Returns the stored list itself, so adding to it changes this object.
	 */
	public List<DIDimMappingTarDefBO> getDimMappingTarDefList() {
        return dimMappingTarDefList;
    }

    /**
     * Replaces the list outright; passing null makes the getter return null afterwards.
     */
    public void setDimMappingTarDefList(List<DIDimMappingTarDefBO> dimMappingTarDefList) {
        this.dimMappingTarDefList = dimMappingTarDefList;
    }

    public String getTagbyfrom() {
        return tagbyfrom;
    }

    public void setTagbyfrom(String tagbyfrom) {
        this.tagbyfrom = tagbyfrom;
    }

    public String getTagdimtype() {
        return tagdimtype;
    }

    public void setTagdimtype(String tagdimtype) {
        this.tagdimtype = tagdimtype;
    }

    public Long getTagdimension() {
        return tagdimension;
    }

    public void setTagdimension(Long tagdimension) {
        this.tagdimension = tagdimension;
    }

    public Long getSeq() {
        return seq;
    }

    public void setSeq(Long seq) {
        this.seq = seq;
    }
}
