/*
 * Decides whether a source value meets a mapping row's condition. isMatch picks the test from the
 * row's MapScopeEnum: equals, set membership, a "%" wildcard pattern or a string range, each with
 * a negated form. The tests compare raw strings, with no trimming or case folding.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.List;
import java.util.Set;

import kd.epm.epdm.business.di.enums.MapScopeEnum;

public class DICompare {
    private DICompare() {
    }

    public static boolean isMatch(DIMappedRowSrc compareRow, String compareStr) {
        MapScopeEnum scope = compareRow.getScope();
        // "等于", "包含于","\"包含\" 以..开始以..结束", "值范围内", "不等于",  "不包含于","开头不是或者不是结尾", "不在值范围内"
        if (MapScopeEnum.EQUALS == scope) {
            return compareEquals(compareRow.getValue(), compareStr);
        } else if (MapScopeEnum.INCLUDE == scope
        ) {
            return compareInclude(compareRow.getInValue(), compareStr);
        } else if (MapScopeEnum.LIKE == scope) {
            return compareLike(compareRow.getValue(), compareStr);//对应 以..开始以..结束
        } else if (MapScopeEnum.RANGE == scope) {
            return compareBetween(compareRow.getValue(), compareStr);
        } else if (MapScopeEnum.NOT_EQUALS == scope
        ) {
            return !compareEquals(compareRow.getValue(), compareStr);
        } else if (MapScopeEnum.NOT_INCLUDE == scope) {
            return !compareInclude(compareRow.getInValue(), compareStr);
        } else if (MapScopeEnum.NOT_LIKE == scope) {
            return !compareLike(compareRow.getValue(), compareStr);//对应 开头不是或者不是结尾
        } else if (MapScopeEnum.NOT_RANGE == scope) {
            return !compareBetween(compareRow.getValue(), compareStr);
        }
        // A null or unlisted scope falls through to false, even though the negated scopes would
        // otherwise lean toward true.
        return false;
    }

    public static boolean compareInclude(Set<String> inValue, String compareStr) {
        return inValue.contains(compareStr);
    }

    /**
     * The range is inclusive and compared as plain strings, so "9" sorts above "10". Bounds may
     * come in either order. For example, with ["2020","2010"] and "2015": "2010" is not greater
     * than "2020", so the else branch checks "2020" >= "2015" and "2010" <= "2015", which gives
     * true.
     */
    public static boolean compareBetween(List<String> values, String compareStr) {
        String small = values.get(0);
        String big = values.get(1);

        if (big.compareTo(small) > 0) {
            return big.compareTo(compareStr) >= 0 && small.compareTo(compareStr) <= 0;
        } else {
            //顺序可能反过来了。
            return small.compareTo(compareStr) >= 0 && big.compareTo(compareStr) <= 0;
        }

    }

    private static boolean compareLike(List<String> values, String compareStr) {
        //%123%形式,123%,%123三种形式。
        String valueStr = values.get(0);
        if (valueStr.startsWith("%") && valueStr.endsWith("%")) {
            return compareStr.contains(valueStr.substring(1, (valueStr.length() - 1)));
        } else if (valueStr.startsWith("%")) {
            return compareStr.endsWith(valueStr.substring(1));
        } else if (valueStr.endsWith("%")) {
            return compareStr.startsWith(valueStr.substring(0, (valueStr.length() - 1)));
        } else {
            return false;
        }
    }

    /**
     * Only a pattern with "%" at one or both ends can match. "%12%" tests contains "12", "%12"
     * tests endsWith, and "12%" tests startsWith. A pattern without "%" always returns false, so
     * it never acts as an exact match.
     */
    public static boolean compareLike(String valueStr, String compareStr) {
        if (valueStr.startsWith("%") && valueStr.endsWith("%")) {
            return compareStr.contains(valueStr.substring(1, (valueStr.length() - 1)));
        } else if (valueStr.startsWith("%")) {
            return compareStr.endsWith(valueStr.substring(1));
        } else if (valueStr.endsWith("%")) {
            return compareStr.startsWith(valueStr.substring(0, (valueStr.length() - 1)));
        } else {
            return false;
        }
    }

    /**
     * The row may list several values, and a match with any one of them counts as equal.
     */
    private static boolean compareEquals(List<String> values, String compareStr) {
        return values.contains(compareStr);
    }


}
