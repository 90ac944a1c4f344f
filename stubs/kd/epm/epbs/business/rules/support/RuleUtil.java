// Stand-in for the EPBS rule utilities: the filter a rule scope puts on a business model field (the field's number is the column).
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;

public class RuleUtil {

    /** The members or-ed together; with excepts the excepted members are left out. Null when the scope sets nothing. */
    public static QFilter buildFilter(IBizModelDim dim, RuleScopeDim scope, boolean withExcepts) {
        String field = dim.getNumber();
        QFilter taken = or(field, scope.getMembers());
        QFilter excepted = withExcepts ? or(field, scope.getExcepts()) : null;
        if (excepted != null) {
            QFilter not = QFilter.of("not (" + excepted + ")");
            return taken == null ? not : taken.and(not);
        }
        return taken;
    }

    private static QFilter or(String field, List<RuleMember> members) {
        QFilter result = null;
        if (members == null) {
            return null;
        }
        for (RuleMember m : members) {
            QFilter qf = condition(field, m);
            if (qf != null) {
                result = result == null ? qf : result.or(qf);
            }
        }
        return result;
    }

    private static QFilter condition(String field, RuleMember m) {
        if (m.getType() != null && !ScopeMemberTypeEnum.FIELD.getType().equals(m.getType())) {
            return m.getNumber() == null ? null : new QFilter(field, "=", m.getNumber());
        }
        String value = m.getRange() != null ? m.getRange() : m.getText();
        if (value == null) {
            return null;
        }
        switch (m.getNumber() == null ? "0" : m.getNumber()) {
            case "2":
                return new QFilter(field, "like", "%" + value + "%");
            case "3":
                return new QFilter(field, ">", value);
            case "4":
                return new QFilter(field, "<", value);
            default:
                List<String> values = new ArrayList<>(Arrays.asList(value.split(",")));
                values.replaceAll(String::trim);
                return new QFilter(field, "in", values);
        }
    }
}
