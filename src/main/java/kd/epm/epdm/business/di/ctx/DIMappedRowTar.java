/*
 * One target assignment of a mapping row: the target dimension code and its member value, fixed at
 * construction.
 */
package kd.epm.epdm.business.di.ctx;

import java.io.Serializable;

/**
 * 映射行的一个目标：目标维度与目标成员（* 取源值，IGNORE 忽略）
 */
public class DIMappedRowTar implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String value;

    public DIMappedRowTar(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Prints as dimension=member, for example "Entity=E01".
        return key + "=" + value;
    }
}
