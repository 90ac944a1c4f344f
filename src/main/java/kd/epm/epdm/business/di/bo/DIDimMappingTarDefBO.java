/*
 * Holder for one target default-member entry of a dimension mapping: member name, member id,
 * mapping value and sequence number. All fields start null.
 */
package kd.epm.epdm.business.di.bo;

public class DIDimMappingTarDefBO {
    
	/**
     * 目标默认成员名称
     */
    private String tagmemname;
    
    /**
     * 目标默认成员ID
     */
    private Long tagmemb;
    
    /**
     * 维度映射值
     */
    private String targetmemnum;

    /**
     * 序号
     */
    private Long seq;

    public String getTagmemname() {
        return tagmemname;
    }

    public void setTagmemname(String tagmemname) {
        this.tagmemname = tagmemname;
    }

    public Long getTagmemb() {
        return tagmemb;
    }

    public void setTagmemb(Long tagmemb) {
        this.tagmemb = tagmemb;
    }

    /**
     * Stored exactly as given; nothing here ties it to tagmemb or tagmemname.
     */
    public String getTargetmemnum() {
        return targetmemnum;
    }

    public void setTargetmemnum(String targetmemnum) {
        this.targetmemnum = targetmemnum;
    }

    public Long getSeq() {
        return seq;
    }

    public void setSeq(Long seq) {
        this.seq = seq;
    }
}
