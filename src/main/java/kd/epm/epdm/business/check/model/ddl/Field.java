/*
 * Serializable description of one data-model field, covering its code, label, data type, length
 * and reference information. createMap turns it into a string-keyed detail map, taking some
 * entries from the field and fixing others to constant values.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;
    private long pkId;
    private String label;//字段标签

    private boolean isPreset;//是否预置
    private long creater;
    private Date createtime;
    private String field;//字段code
    private String alias;//别名号
    private ILocaleString content;//字段名称
    private String dataType;//数据类型
    /**
     * Defaults to 50 until setDataLen is called.
     */
    private int dataLen = 50;//数据长度
    private String type;
    private int charLength;//字符长度
    private String remark;//字段说明

    private RefFieldInfo refFieldInfo;//关联字段信息

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public ILocaleString getContent() {
        return content;
    }

    public void setContent(ILocaleString content) {
        this.content = content;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCharLength() {
        return charLength;
    }

    public void setCharLength(int charLength) {
        this.charLength = charLength;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setPrimary(boolean b) {
    }

    public boolean isPreset() {
        return isPreset;
    }

    public void setPreset(boolean preset) {
        isPreset = preset;
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public long getCreater() {
        return creater;
    }

    public void setCreater(long creater) {
        this.creater = creater;
    }


    /**
     * Never returns null: with no reference set it hands back a new FieldNumberRefFieldInfo on
     * each call, so changes made to that default are lost and the next call returns another blank
     * instance.
     */
    public RefFieldInfo getRefFieldInfo() {
        return refFieldInfo == null ? new FieldNumberRefFieldInfo() : refFieldInfo;
    }

    public void setRefFieldInfo(RefFieldInfo refFieldInfo) {
        this.refFieldInfo = refFieldInfo;
    }

    /**
     * Only the field code, content, data type, label and length come from this object, plus the
     * four reference entries; alias, type, char length, remark, preset flag, creator and creation
     * time are not written.
     */
    public Map<String, Object> createMap() {
        Map<String, Object> detail = new HashMap<>();
        detail.put("field", this.getField());
        detail.put("content", this.getContent());
        detail.put("datatype", this.getDataType());
        detail.put("label", this.getLabel());
        detail.put("datalen", this.getDataLen());
        // Because getRefFieldInfo falls back to a blank instance, the reftype, reffield, ref and
        // showfields keys are always present, and they hold nulls when no reference was set.
        if (this.getRefFieldInfo() != null) {
            detail.put("reftype", this.getRefFieldInfo().getRefType());
            detail.put("reffield", this.getRefFieldInfo().getRefField());
            detail.put("ref", this.getRefFieldInfo().getRef());
            detail.put("showfields", this.getRefFieldInfo().getShowfields());
        }
        detail.put("required", "N");
        // Marks the field as primary only when its code is exactly fid; for example, fid gives Y
        // and FID gives N. The type entry is always Title, whatever the type property holds.
        detail.put("isprimary","fid".equals(this.getField()) ? "Y" : "N");
        detail.put("type", "Title");
        detail.put("isunique", "N");
        return detail;
    }

}
