/*
 * Describes one difference member of an elimination template: the member id, a description, a
 * balance type and a map of dimension values. ElimTmpl stores these keyed by the diff id.
 */
package kd.epm.epdm.business.check.model.elim;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epdm.common.check.enums.CheckBlanceTypeEnum;

public class ElimDiffInfo {
    /**
     * 差异成员
     */
    private long diff;
    /**
     * 差异描述
     */
    private String desc;
    /**
     * 余额类型
     */
    private CheckBlanceTypeEnum blancetype;
    /**
     * Starts as an empty map, so getDims returns null only after setDims(null).
     */
    private Map<String, String> dims = new HashMap<String, String>(16);

    public Map<String, String> getDims() {
        return dims;
    }

    public long getDiff() {
        return diff;
    }

    public void setDiff(long diff) {
        this.diff = diff;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public CheckBlanceTypeEnum getBlancetype() {
        return blancetype;
    }

    public void setBlancetype(CheckBlanceTypeEnum blancetype) {
        this.blancetype = blancetype;
    }

    public void setDims(Map<String, String> dims) {
        this.dims = dims;
    }
}
