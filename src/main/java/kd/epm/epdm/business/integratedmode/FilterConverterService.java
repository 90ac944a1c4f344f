/*
 * Turns an ordered list of filter rows, each with optional bracket strings and an and/or logic
 * value, into one QFilter. buildTokenExpression emits, for each row, one left-bracket token per
 * left-bracket character, then a filter token holding the row's QFilter and logic, then one
 * right-bracket token per right-bracket character. parseExpression repeatedly collapses the
 * innermost bracket pair into a group token, and parseExpressionWithoutBrackets folds the
 * remaining flat list from left to right. A token's logic decides how the item after it is joined.
 * Any exception during conversion makes the whole result null.
 */
package kd.epm.epdm.business.integratedmode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epdm.common.integratedmode.SolutionFilterProps;

public class FilterConverterService {

    public static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(FilterConverterService.class);

    /**
     * Conditions whose value is a newline-separated list instead of a single value.
     */
    final static List<String> IN_NOT_IN = Arrays.asList("in", "not in");

    /**
     * Returns null for null or empty input, and also when any row fails to convert, since the
     * catch swallows the error.
     */
    public static QFilter convertToQFilter(List<SolutionFilterProps> filters, Map<String, Object> variableValueMap) {
        try {
            if (filters == null || filters.isEmpty()) {
                return null;
            }
            // 构建表达式
            List<Map<String, Object>> expressionTokens = buildTokenExpression(filters, variableValueMap);
            // 解析表达式
            return parseExpression(expressionTokens);
        } catch (Exception ex) {
            logger.error(ex);
        }
        return null;
    }

    private static List<Map<String, Object>> buildTokenExpression(List<SolutionFilterProps> filters, Map<String, Object> variableValueMap) {
        List<Map<String, Object>> tokens = new ArrayList<>(0);
        for (SolutionFilterProps filter : filters) {
            // 1. 左括号处理
            if (filter.getBracesLeft() != null) {
                // The number of tokens equals the length of the string, so "((" gives two left
                // brackets; the characters themselves are not checked.
                for (int i = 0; i < filter.getBracesLeft().length(); i++) {
                    Map<String, Object> token = new HashMap<>(0);
                    token.put("type", "left_bracket");
                    tokens.add(token);
                }
            }
            // 2. 筛选条件处理
            Map<String, Object> filterToken = new HashMap<>(0);
            filterToken.put("type", "filter");
            // For these type names the value becomes a BigDecimal; an unparseable value, or a null
            // one (toString throws), is logged and replaced by 0.
            List<String> numbers = Arrays.asList("bigint", "integer", "long", "decimal", "bigdecimal", "double");
            Object obj = filter.getValue();
            if (numbers.contains(filter.getDataType())) {
                try {
                    obj = new BigDecimal(obj.toString());
                } catch (Exception e) {
                    logger.error(e);
                    obj = 0;
                }
            }
            // in、not in 需要处理value值
            if (IN_NOT_IN.contains(filter.getCondition())) {
                // 数字类型处理
                String value = Objects.isNull(filter.getValue()) ? "" : filter.getValue().toString();
                // Each line is parsed separately and lines that fail to parse are dropped
                // silently, so "1\nx\n3" yields [1, 3].
                if (numbers.contains(filter.getDataType())) {
                    List<BigDecimal> decimals = new ArrayList<>(0);
                    for (String s : value.split("\\n")) {
                        try {
                            BigDecimal d = new BigDecimal(s);
                            decimals.add(d);
                        } catch (Exception e) {
                        }
                    }
                    obj = decimals.toArray(new BigDecimal[]{});
                } else {
                    // 字符串类型处理
                    obj = value.split("\\n");
                }
            } else if ("datetime".equals(filter.getDataType())) {
                // 日期类型处理
                LocalDate parse = LocalDate.parse(obj.toString(), DateTimeFormatter.ISO_LOCAL_DATE);
                // The value must be an ISO local date; it becomes midnight in the JVM default
                // zone, and any other format throws and nulls the whole conversion.
                obj = Date.from(parse.atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            // variable 使用变量
            if ("variable".equals(filter.getCondition())) {
                List<String> conditions = new ArrayList<>(0);
                // The key is the stringified value, so a numeric type looks up the BigDecimal's
                // text.
                String key = obj + "";
                Object v = variableValueMap.get(key);
                // v_year、v_period 取单个变量值，其它变量取列表值
                if (Arrays.asList("v_year", "v_period").contains(filter.getValue() + "")) {
                    conditions.add(v + "");
                } else if (variableValueMap.containsKey(key) && v instanceof List) {
                    conditions.addAll((List<String>) v);
                }
                // With no resolved values no "value" entry is put, and the token then carries null
                // as its filter.
                if (CollectionUtils.isNotEmpty(conditions)) {
                    filterToken.put("value", new QFilter(filter.getFieldNumber(), "in", conditions));
                }
            } else if (Arrays.asList("is null", "is not null").contains(filter.getCondition())) {
                // Null checks take no operand, so null is passed as the value.
                filterToken.put("value", new QFilter(filter.getFieldNumber(), filter.getCondition(), null));
            } else {
                filterToken.put("value", new QFilter(filter.getFieldNumber(), filter.getCondition(), obj));
            }
            // 这里处理逻辑值
            filterToken.put("logic", filter.getLogic());
            // The logic stored here says how the next row attaches, not this one.
            tokens.add(filterToken);
            // 3. 右括号处理
            if (filter.getBracesRight() != null) {
                // Mirrors the left-bracket loop, one token per character.
                for (int i = 0; i < filter.getBracesRight().length(); i++) {
                    Map<String, Object> token = new HashMap<>(0);
                    token.put("type", "right_bracket");
                    tokens.add(token);
                }
            }
        }
        return tokens;
    }

    private static QFilter parseExpression(List<Map<String, Object>> tokens) {
        if (tokens.isEmpty()) {
            return null;
        }
        // 复制一份tokens，避免修改原始tokens
        List<Map<String, Object>> currentTokens = new ArrayList<>(tokens);
        // Each pass removes exactly one bracket pair, so nesting is resolved from the inside out.
        while (hasBrackets(currentTokens)) {
            // 找到最内层括号对
            int[] innerBracketRange = findInnermostBrackets(currentTokens);
            // An unmatched bracket stops the loop; leftover bracket tokens are then skipped by the
            // flat parser, which reads only filter and group tokens.
            if (innerBracketRange == null) {
                break;
            }
            // 提取括号内部的tokens
            List<Map<String, Object>> innerTokens = currentTokens.subList(innerBracketRange[0] + 1, innerBracketRange[1]);
            // 解析括号内部的表达式
            QFilter innerResult = parseExpressionWithoutBrackets(innerTokens);
            // An empty pair such as "()" yields null and stops collapsing, leaving the remaining
            // brackets to be ignored.
            if (innerResult == null) {
                break;
            }
            // 构建新的tokens列表
            List<Map<String, Object>> newTokens = new ArrayList<>(0);
            // 添加左括号外部的tokens
            newTokens.addAll(currentTokens.subList(0, innerBracketRange[0]));
            // 添加括号内部的结果
            Map<String, Object> groupToken = new HashMap<>(0);
            groupToken.put("type", "group");
            groupToken.put("value", innerResult);
            // 为group处理逻辑，从括号内部的最后一个项获取逻辑值
            Map<String, Object> lastElementInGroup = null;
            // The group inherits the logic of its last inner item, so in "(A or B) and C" the
            // group takes B's "and" and is joined to C with it.
            for (int i = innerTokens.size() - 1; i >= 0; i--) {
                Map<String, Object> element = innerTokens.get(i);
                if ("filter".equals(element.get("type")) || "group".equals(element.get("type"))) {
                    lastElementInGroup = element;
                    break;
                }
            }
            if (lastElementInGroup != null && lastElementInGroup.get("logic") != null) {
                groupToken.put("logic", lastElementInGroup.get("logic"));
            }
            newTokens.add(groupToken);
            // 添加右括号外部的tokens
            newTokens.addAll(currentTokens.subList(innerBracketRange[1] + 1, currentTokens.size()));
            // The new list replaces the old one, and the subList views of the old list are not
            // touched after this point.
            currentTokens = newTokens;
        }
        // 解析没有括号的表达式
        return parseExpressionWithoutBrackets(currentTokens);
    }

    /**
     * Folds items from left to right: the first becomes the result, and each later one is joined
     * using the logic of the nearest filter or group before it. Rows A(or), B(and), C give A or B,
     * then and C.
     */
    private static QFilter parseExpressionWithoutBrackets(List<Map<String, Object>> tokens) {
        if (tokens.isEmpty()) {
            return null;
        }

        QFilter result = null;
        for (int i = 0; i < tokens.size(); i++) {
            Map<String, Object> token = tokens.get(i);
            if ("filter".equals(token.get("type"))) {
                QFilter filterValue = (QFilter) token.get("value");
                // The first filter or group seeds the result; every later item is merged into that
                // same QFilter object.
                if (result != null) {
                    // 默认用and连接
                    String logic = "and";
                    // 从前一个filter或group元素获取逻辑值
                    for (int j = i - 1; j >= 0; j--) {
                        Map<String, Object> prevToken = tokens.get(j);
                        if ("filter".equals(prevToken.get("type")) || "group".equals(prevToken.get("type"))) {
                            if (prevToken.get("logic") != null) {
                                logic = (String) prevToken.get("logic");
                            }
                            break;
                        }
                    }
                    // Any logic other than "or", including null or a missing value, joins with
                    // and.
                    if ("or".equals(logic)) {
                        result.or(filterValue);
                    } else {
                        result.and(filterValue);
                    }
                } else {
                    result = filterValue;
                }
            } else if ("group".equals(token.get("type"))) {
                // Groups are joined by the same rule as single filters.
                QFilter groupValue = (QFilter) token.get("value");
                if (result != null) {
                    // 默认用and连接
                    String logic = "and";
                    // 从前一个filter或group元素获取逻辑值
                    for (int j = i - 1; j >= 0; j--) {
                        Map<String, Object> prevToken = tokens.get(j);
                        if ("filter".equals(prevToken.get("type")) || "group".equals(prevToken.get("type"))) {
                            if (prevToken.get("logic") != null) {
                                logic = (String) prevToken.get("logic");
                            }
                            break;
                        }
                    }
                    if ("or".equals(logic)) {
                        result.or(groupValue);
                    } else {
                        result.and(groupValue);
                    }
                } else {
                    result = groupValue;
                }
            }
        }
        return result;
    }

    /**
     * Any single bracket counts, so one unmatched bracket keeps the outer loop running until
     * findInnermostBrackets returns null.
     */
    private static boolean hasBrackets(List<Map<String, Object>> tokens) {
        for (Map<String, Object> token : tokens) {
            if ("left_bracket".equals(token.get("type")) || "right_bracket".equals(token.get("type"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remembers the most recent left bracket and returns it with the first right bracket after it,
     * which is always an innermost pair: "( ( f ) )" gives [1, 3]. A right bracket seen before any
     * left bracket is skipped, and null means no pair exists.
     */
    private static int[] findInnermostBrackets(List<Map<String, Object>> tokens) {
        int lastLeftBracket = -1;
        for (int i = 0; i < tokens.size(); i++) {
            Map<String, Object> token = tokens.get(i);
            if ("left_bracket".equals(token.get("type"))) {
                lastLeftBracket = i;
            } else if ("right_bracket".equals(token.get("type")) && lastLeftBracket != -1) {
                return new int[]{lastLeftBracket, i};
            }
        }
        return null;
    }
}
