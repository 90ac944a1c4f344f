/*
 * Carries the input for saving member mapping rows under one source range: the rows to save, the
 * ids of rows to keep, and rows whose sequence must shift grouped by offset, plus the owning
 * scheme and a new-version flag. The constructor takes only the four row-level values, so
 * memberMap is null and newVersion false until their setters are called.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成员映射保存参数：方案、来源范围下要保存的映射行及保留、重排的行
 */
public class SaveDataBean {

    /**
     * A primitive long, so it can't be null and reads 0 if never given.
     */
    private long srcRangeId;
    private List<DynamicObject> saveDatas;
    // 保留不删除的映射行id
    private List<Object> notDeleteIds;
    // 序号偏移量 -> 需要更新序号的行id
    private Map<Integer, List<Object>> updateRowSeqs;
    private MemberMap memberMap;
    // 是否生成新版本
    private boolean newVersion;

    /**
     * Stores the lists and map exactly as given, with no copying and no null checks.
     */
    public SaveDataBean(long srcRangeId, List<DynamicObject> saveDatas, List<Object> notDeleteIds, Map<Integer, List<Object>> updateRowSeqs) {
        this.srcRangeId = srcRangeId;
        this.saveDatas = saveDatas;
        this.notDeleteIds = notDeleteIds;
        this.updateRowSeqs = updateRowSeqs;
    }

    public long getSrcRangeId() {
        return srcRangeId;
    }

    public void setSrcRangeId(long srcRangeId) {
        this.srcRangeId = srcRangeId;
    }

    public List<DynamicObject> getSaveDatas() {
        return saveDatas;
    }

    public void setSaveDatas(List<DynamicObject> saveDatas) {
        this.saveDatas = saveDatas;
    }

    public List<Object> getNotDeleteIds() {
        return notDeleteIds;
    }

    public void setNotDeleteIds(List<Object> notDeleteIds) {
        this.notDeleteIds = notDeleteIds;
    }

    public Map<Integer, List<Object>> getUpdateRowSeqs() {
        return updateRowSeqs;
    }

    public void setUpdateRowSeqs(Map<Integer, List<Object>> updateRowSeqs) {
        this.updateRowSeqs = updateRowSeqs;
    }

    public MemberMap getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(MemberMap memberMap) {
        this.memberMap = memberMap;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

}
