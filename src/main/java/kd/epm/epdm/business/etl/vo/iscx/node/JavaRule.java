/*
 * Value-convert rule node that names a class through a string stored under the JSON key
 * class_name; the class is neither loaded nor checked here.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

public class JavaRule extends ValueConvertRule {
    @JsonProperty("class_name")
    private String className;

    public JavaRule(CatalogEnum catalog) {
        super(catalog);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
