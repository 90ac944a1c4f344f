// Stand-in for the Cosmic platform's BillEntityType: a bill type; its bill number property is billno (or number).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return getProperty("billno") != null ? "billno" : "number";
    }
}
