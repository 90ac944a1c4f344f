/*
 * Abstract serializable holder for a field's reference metadata: target ref, reference field,
 * reference type, display fields as text and a symbol. Field.createMap reads the ref type, ref
 * field, ref and show fields; reFid and refsymbol are not put into that map.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;

public abstract class RefFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ref;

    private String reFid;

    private String refField;

    private String refType;

    private String showfields;

    private String refsymbol;

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getReFid() {
        return reFid;
    }

    public void setReFid(String reFid) {
        this.reFid = reFid;
    }

    public String getRefField() {
        return refField;
    }

    /**
     * Unlike the other setters it returns this, so calls can be chained, for example right after
     * construction.
     */
    public RefFieldInfo setRefField(String refField) {
        this.refField = refField;
        return this;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getShowfields() {
        return showfields;
    }

    public void setShowfields(String showfields) {
        this.showfields = showfields;
    }

    public String getRefsymbol() {
        return refsymbol;
    }

    public void setRefsymbol(String refsymbol) {
        this.refsymbol = refsymbol;
    }
}
