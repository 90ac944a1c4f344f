/*
 * Plain holder for the source side of one dimension mapping: how the source is mapped, the
 * dimension type, its id and code, and a sequence number. Every field starts null and is filled
 * through setters.
 */
package kd.epm.epdm.business.di.bo;

public class DIDimMappingSrcBO {
	/**
	 * 源映射方式
	 */
    private String srcbyfrom;
    /**
     * 源维度类型
     */
    private String srcdimtype;
    /**
     * 源维度编码
     */
    private String srcdimensionnum;
    
    /**
     * 源维度ID
     */
    private Long srcdimension;
    /**
     * 序号
     */
    private Long seq;

    /**
     * The code and the id are set separately; nothing in this class keeps the two matching.
     */
    public String getSrcdimensionnum() {
		return srcdimensionnum;
	}

	public void setSrcdimensionnum(String srcdimensionnum) {
		this.srcdimensionnum = srcdimensionnum;
	}

	public String getSrcbyfrom() {
        return srcbyfrom;
    }

    public void setSrcbyfrom(String srcbyfrom) {
        this.srcbyfrom = srcbyfrom;
    }

    public String getSrcdimtype() {
        return srcdimtype;
    }

    public void setSrcdimtype(String srcdimtype) {
        this.srcdimtype = srcdimtype;
    }

    public Long getSrcdimension() {
        return srcdimension;
    }

    public void setSrcdimension(Long srcdimension) {
        this.srcdimension = srcdimension;
    }

    /**
     * Boxed Long, so an unset sequence reads as null rather than 0.
     */
    public Long getSeq() {
        return seq;
    }

    public void setSeq(Long seq) {
        this.seq = seq;
    }
}
