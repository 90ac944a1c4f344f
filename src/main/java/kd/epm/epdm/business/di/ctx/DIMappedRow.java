/*
 * One member mapping row built by DIMappedBuilder. The id fields, sign and weight are fixed at
 * construction; the source conditions and target assignments are appended afterwards through the
 * returned lists.
 */
package kd.epm.epdm.business.di.ctx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一行成员映射：源条件全部满足时，目标维度取映射的成员
 */
public class DIMappedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    // 成员映射行id
    private final Long id;
    // 所属维度映射id
    private final Long dimId;
    // 计算关系为减
    private final boolean negate;
    private final Double weight;
    /**
     * Both lists start empty and are final, so callers fill them through the getters instead of
     * replacing them.
     */
    private final List<DIMappedRowSrc> srcMappedRow = new ArrayList<>(4);
    private final List<DIMappedRowTar> tarMappedRow = new ArrayList<>(4);

    public DIMappedRow(Long id, Long dimId, boolean negate, Double weight) {
        this.id = id;
        this.dimId = dimId;
        this.negate = negate;
        // A null weight becomes 1.0, so getWeight never returns null.
        this.weight = weight == null ? 1.0D : weight;
    }

    public Long getId() {
        return id;
    }

    public Long getDimId() {
        return dimId;
    }

    public boolean isNegate() {
        return negate;
    }

    public Double getWeight() {
        return weight;
    }

    public List<DIMappedRowSrc> getSrcMappedRow() {
        return srcMappedRow;
    }

    public List<DIMappedRowTar> getTarMappedRow() {
        return tarMappedRow;
    }

    @Override
    public String toString() {
        return "DIMappedRow{id=" + id + ", src=" + srcMappedRow + ", tar=" + tarMappedRow + "}";
    }
}
