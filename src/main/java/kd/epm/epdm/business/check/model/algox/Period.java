/*
 * Captures a computation period together with two earlier periods a calculation can look back to:
 * the previous period in the same outline, and the last period of the outline found for the prior
 * year. Both are resolved once in the constructor through PeriodHelper and kept as id/number
 * pairs.
 */
package kd.epm.epdm.business.check.model.algox;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.period.PeriodHelper;

/**
 * 计算期间：当前期间、上期、上年末期
 */
public class Period implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject periodtype;
    private final DynamicObject period;
    // 上期，当年首期时为空
    private final Pair<Long, String> lastPeriodId;
    // 上年末期
    private final Pair<Long, String> lastYearLastClosedValue;

    public Period(DynamicObject periodtype, DynamicObject period) {
        this.periodtype = periodtype;
        this.period = period;
        // The period must carry periodoutline.id, number and periodyear, and the period type must
        // carry its id. A null period or periodtype fails in this constructor with a
        // NullPointerException.
        Long periodoutlineId = period.getLong("periodoutline.id");
        this.lastPeriodId = PeriodHelper.get().getPrePeriodId(periodoutlineId, period.getString("number"));
        // The earlier outline is looked up from the period type id and the period's year. Its last
        // period becomes lastYearLastClosedValue.
        Long lastPeriodoutlineId = PeriodHelper.get().getLastPeriodoutlineId(periodtype.getLong("id"), period.getInt("periodyear"));
        this.lastYearLastClosedValue = PeriodHelper.get().getLastPeriodId(lastPeriodoutlineId);
    }

    public DynamicObject getPeriodtype() {
        return periodtype;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    /**
     * Relies on getPrePeriodId returning null when the outline has no earlier period. Any non-null
     * pair means a previous period exists.
     */
    public boolean isYearFirstPeriod() {
        return lastPeriodId == null;
    }

    public Pair<Long, String> getLastPeriodId() {
        return lastPeriodId;
    }

    public Pair<Long, String> getLastYearLastClosedValue() {
        return lastYearLastClosedValue;
    }
}
