/*
 * Serializable column descriptor for integrated query results: a code, a display name and an
 * integer width that is 0 when never set.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;

/**
 * 一体化查询结果的列
 */
public class IMColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private int width;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Stored as is; zero or negative values are not rejected.
     */
    public void setWidth(int width) {
        this.width = width;
    }
}
