/*
 * Identifies a pair of organisations without regard to direction. genKey stores both codes exactly
 * as given, but equals and hashCode both work from getOrderEntity, so genKey("B","A") and
 * genKey("A","B") are equal and hash alike. Either direction therefore finds the same entry in a
 * map or set, while toString still prints the stored order.
 */
package kd.epm.epdm.business.check.model.record;

import java.io.Serializable;
import java.util.Objects;

import kd.epm.epbs.common.util.Pair;

/**
 * 对账组织对：本方组织与对方组织；A-B 与 B-A 视为同一组织对
 */
public class EntityKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mycompany;
    private final String company;

    /**
     * The constructor is private, so every instance comes from genKey.
     */
    private EntityKey(String mycompany, String company) {
        this.mycompany = mycompany;
        this.company = company;
    }

    public static EntityKey genKey(String mycompany, String company) {
        return new EntityKey(mycompany, company);
    }

    public String getMycompany() {
        return mycompany;
    }

    public String getCompany() {
        return company;
    }

    /**
     * 按编码排序后的组织对，小者在前
     */
    public Pair<String, String> getOrderEntity() {
        // A null code becomes "" before the comparison, so a null code and an empty code count as
        // the same organisation; for example (null,"A") orders to ("","A"), equal to ("","A") or
        // ("A","").
        String a = mycompany == null ? "" : mycompany;
        String b = company == null ? "" : company;
        return a.compareTo(b) <= 0 ? Pair.onePair(a, b) : Pair.onePair(b, a);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityKey)) {
            return false;
        }
        Pair<String, String> p = getOrderEntity();
        Pair<String, String> other = ((EntityKey) o).getOrderEntity();
        return Objects.equals(p.p1, other.p1) && Objects.equals(p.p2, other.p2);
    }

    @Override
    public int hashCode() {
        Pair<String, String> p = getOrderEntity();
        return Objects.hash(p.p1, p.p2);
    }

    @Override
    public String toString() {
        // Unlike equals, this keeps the direction given to genKey, so two equal keys can print as
        // "A-B" and "B-A".
        return mycompany + "-" + company;
    }
}
