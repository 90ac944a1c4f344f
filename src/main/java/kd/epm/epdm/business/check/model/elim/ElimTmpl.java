/*
 * Serializable elimination template holding the key, number, localized name, scene, elimination
 * type, description and bill status. It also keeps an insertion-ordered map of ElimDiffInfo keyed
 * by diff member id.
 */
package kd.epm.epdm.business.check.model.elim;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epdm.common.check.enums.ElimTypeEnum;

public class ElimTmpl implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One shared instance with default fields: pkId 0 and no bill status, so isEnable is false.
     */
    public static ElimTmpl EMPTY_TMPL = new ElimTmpl();

    // 模板主键
    private long pkId;

    // 编码
    private String number;

    // 名称
    private ILocaleString name;

    /**
     * 场景id
     */
    private long sceneId;

    /**
     * 消除类型
     */
    private ElimTypeEnum elimType;
    /**
     * 描述
     */
    private String desc;

    /**
     * 单据状态，B为启用
     */
    private String billStatus;

    /**
     * Final reference, but getDiffInfos hands out the live map, so callers can change its
     * contents.
     */
    private final Map<Long, ElimDiffInfo> diffInfos = new LinkedHashMap<>();

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public ElimTypeEnum getElimType() {
        return elimType;
    }

    public void setElimType(ElimTypeEnum elimType) {
        this.elimType = elimType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isEnable() {
        // Only the exact status "B" counts as enabled; null or any other value gives false.
        return "B".equals(billStatus);
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Map<Long, ElimDiffInfo> getDiffInfos() {
        return diffInfos;
    }

    public ElimDiffInfo getDiffInfoByType(Long diffId) {
        // Looks up by diff member id and returns null when none was added.
        return getDiffInfos().get(diffId);
    }

    public void addDiffInfo(ElimDiffInfo elimDiffInfo) {
        // A second info with the same diff replaces the first but keeps its original position. For
        // example, adding diffs 5, 7 and then 5 again iterates as 5 (new info), 7.
        getDiffInfos().put(elimDiffInfo.getDiff(), elimDiffInfo);
    }
}
