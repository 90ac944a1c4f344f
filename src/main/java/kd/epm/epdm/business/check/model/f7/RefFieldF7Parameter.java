/*
 * Carries the inputs for a single-member reference dialog bound to one Field: a scene id, an
 * optional caption, a default QFilter and previously selected rows. Every value comes in through
 * the constructor and can be replaced by a setter. The only derived value is the caption, which
 * falls back to the bound field's localized content text.
 */
package kd.epm.epdm.business.check.model.f7;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.di.util.StringUtils;

/**
 * 单成员参照的F7使用含义
 */
public class RefFieldF7Parameter {

    private Long sceneId;//标准场景的id

    //展示名称，为空时使用绑定字段的名称
    private String caption;

    private Field field;//绑定字段

    private QFilter qFilter;//默认过滤条件

    /**
     * 选择的基础成员，适用于：1.根据不同的基础成员返回不同的展示范围；2.返回基础成员范围；
     * 不同的字段类型，其数据对象的基础类型不同，使用时转义使用。
     */
    private List<Object> selectRows;

    public RefFieldF7Parameter(Long sceneId, String caption, Field field, QFilter qFilter, List<Object> selectRows) {
        this.sceneId = sceneId;
        this.caption = caption;
        this.field = field;
        this.qFilter = qFilter;
        this.selectRows = selectRows;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getCaption() {
        // When no caption is set, field must be non-null, or this throws NullPointerException
        // because the fallback dereferences getField().
        return StringUtils.isNotEmpty(caption) ? caption
                : this.getField().getContent().getLocaleValue();
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public QFilter getFilter() {
        return qFilter;
    }

    public void setFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public List<Object> getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(List<Object> selectRows) {
        this.selectRows = selectRows;
    }
}
