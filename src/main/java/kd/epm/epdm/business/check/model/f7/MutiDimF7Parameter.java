/*
 * Carries the inputs for a cross-dimension selection dialog: a scene id, a caption, the set of
 * dimension numbers allowed to be shown, and a MultiDimF7Result holding the rows already chosen.
 * All state goes through plain accessors, and none of them validates or copies its value.
 */
package kd.epm.epdm.business.check.model.f7;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 合并组织结构的跨维关联的F7参数
 */
public class MutiDimF7Parameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long sceneId;//关联标准场景ID
    private String caption;

    private Set<String> showDimScope = new HashSet<>(16);//可以展示的维度的范围
    /**
     * This is null until setDimMemSelectRangeMap is called, while showDimScope starts as an empty
     * set.
     */
    private MultiDimF7Result dimMemSelectRangeMap;//前端选择行存储的信息

    public Set<String> getShowDimScope() {
        return showDimScope;
    }

    public void setShowDimScope(Set<String> showDimScope) {
        this.showDimScope = showDimScope;
    }

    public MultiDimF7Result getDimMemSelectRangeMap() {
        return dimMemSelectRangeMap;
    }

    public void setDimMemSelectRangeMap(MultiDimF7Result dimMemSelectRangeMap) {
        this.dimMemSelectRangeMap = dimMemSelectRangeMap;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }
}
