/*
 * Gives serializable types a default type name: the class type name after its last dot, e.g.
 * a.b.Foo gives Foo. It is excluded from JSON.
 */
package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public interface IBase extends Serializable {
    @JsonIgnore
    default String getNodeClassType() {
        String className = this.getClass().getTypeName();
        if (className.indexOf(".") > 0) {
            int pos;
            pos = className.lastIndexOf(".");
            return className.substring(pos + 1);
        }
        return className;
    }
}
