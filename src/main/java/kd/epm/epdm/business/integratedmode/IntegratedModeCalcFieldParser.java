/*
 * Rewrites a calculated-field expression into a parameterized form. Identifiers found in the
 * known-variable set become "?" placeholders and are collected in order, while all other text is
 * copied through. parse picks the route. For an IF(...) call, only the condition is parsed into a
 * tree with logical, comparison and arithmetic levels; a variable on the left of a comparison
 * keeps its name, and other variables become placeholders. Any other name(...) call, or a plain
 * expression, is tokenized and substituted token by token. The variable list is instance state: it
 * is cleared at the start of each parse and copied into the returned ParseResult, while
 * extractIfParameters separately classifies the IF's second and third arguments.
 */
package kd.epm.epdm.business.integratedmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epdm.common.enums.EpdmQueryFuncsEnum;

/**
 * 表达式解析工具类，用于解析和处理表达式，支持IF函数。
 */
public class IntegratedModeCalcFieldParser {

    /**
     * Public list of five query functions; the routing in parse depends only on whether the
     * extracted name is IF.
     */
    public static final List<EpdmQueryFuncsEnum> SUPPORT_FUNCTIONS = Arrays.asList(
            EpdmQueryFuncsEnum.COLASMD, EpdmQueryFuncsEnum.IF, EpdmQueryFuncsEnum.UPPER,
            EpdmQueryFuncsEnum.LOWER, EpdmQueryFuncsEnum.LEN);

    // 定义已知变量集合
    private final Set<String> knownVariables;
    // 存储表达式中所有变量的列表
    private final List<String> variableList;
    // 定义逻辑运算符集合，用于辅助解析表达式中的逻辑关系
    private static final Set<String> LOGICAL_OPERATORS = new HashSet<>(Arrays.asList("AND", "OR", "&&", "||"));

    /**
     * 构造函数，接收已知变量集合
     */
    public IntegratedModeCalcFieldParser(Set<String> knownVariables) {
        // Held by reference, so later changes to the caller's set affect tokenizing; lookups use
        // the set's contains on the exact identifier text, so with an ordinary set such as HashSet
        // case matters.
        this.knownVariables = knownVariables;
        // Filled during each parse; because it is per-instance state, concurrent parse calls on
        // one parser would mix their variables.
        this.variableList = new ArrayList<>(0);
    }

    /**
     * 对表达式进行处理，返回处理后的表达式和变量列表
     *
     * @param expression 要处理的表达式
     * @return 包含处理后表达式和变量列表的解析结果对象
     */
    public ParseResult parse(String expression) {
        // Clearing first keeps variables from an earlier call out of this result; each ParseResult
        // gets its own copy, so later parses do not change lists already returned.
        variableList.clear();
        expression = expression.trim();

        // 检查是否为函数
        String funcName = extractFunctionName(expression);
        // Any identifier-shaped name before the first '(' takes this route when the text ends with
        // ')', e.g. "upper(a)" yields "UPPER"; "a + f(x)" gives null and falls through to plain
        // handling.
        if (funcName != null && expression.endsWith(")")) {
            int openParenIndex = expression.indexOf('(');
            // Takes everything between the first '(' and the final ')', e.g. "IF(a>b, 1, 0)" gives
            // "a>b, 1, 0"; the function name itself is not part of the returned expression.
            String params = expression.substring(openParenIndex + 1, expression.length() - 1).trim();
            if ("IF".equals(funcName)) {
                return parseIF(params);
            }
            // The whole argument text, commas included, is substituted token by token, e.g. with
            // known {a} the arguments "a, 'x'" become "?, 'x'".
            return parseOtherFunction(params);
        }

        // 处理普通表达式
        return new ParseResult(processExpression(expression, false, false), new ArrayList<>(variableList));
    }

    // 处理IF函数
    private ParseResult parseIF(String params) {
        // 分割参数
        List<String> args = splitFunctionArgs(params);

        // 确保有3个参数
        if (args.size() != 3) {
            // The count comes from splitFunctionArgs, which drops an empty trailing argument, so
            // "IF(a, b,)" has two arguments and fails here.
            throw new KDBizException(ResManager.loadKDString("IF函数必须有3个参数", "IntegratedModeCalcFieldParser_1", "epm-epml-business"));
        }

        // 处理第一个参数（条件表达式）
        String firstArg = args.get(0);
        // Only the condition is rewritten and returned; the branch values can be classified
        // through extractIfParameters.
        String processedFirstArg = processFirstArgument(firstArg);

        // 后两个参数不处理
        return new ParseResult(processedFirstArg, new ArrayList<>(variableList));
    }

    // 处理其他函数
    private ParseResult parseOtherFunction(String params) {
        String processedExpr = processExpression(params, false, false);
        return new ParseResult(processedExpr, new ArrayList<>(variableList));
    }

    /**
     * 处理表达式的第一个参数，识别变量并将其转换为占位符。
     */
    private String processFirstArgument(String expr) {
        // 将表达式tokenize
        List<Token> tokens = tokenizeExpression(expr);

        // 构建表达式树
        ExpressionNode root = buildExpressionTree(tokens);

        // 处理变量和构建结果字符串
        return processExpressionTree(root);
    }

    /**
     * 处理表达式树并构建结果字符串
     */
    private String processExpressionTree(ExpressionNode node) {
        // Walks the tree in order, left before right, so placeholders and variableList entries
        // follow source order; a null node (empty condition or missing operand) renders as empty
        // text.
        if (node == null) {
            return "";
        }

        // 如果是叶子节点
        if (node.left == null && node.right == null) {
            // A variable tagged as the left operand of a comparison keeps its name and is not
            // collected; every other variable leaf becomes "?" and is appended, e.g. with known
            // {a, b}, "a = b" yields "a = ?" with [b].
            if (node.type == TokenType.VARIABLE) {
                // 根据位置决定是否替换为占位符
                if (node.isLeftOfComparison) {
                    // 比较运算符左侧的变量不替换
                    return node.value;
                }
                // 其他位置的变量替换为占位符
                variableList.add(node.value);
                return "?";
            }
            // Non-variable leaves are copied unchanged, including merged text such as "UPPER(a)",
            // so variables inside a function call are neither replaced nor collected.
            return node.value;
        }

        // 处理子节点
        String leftStr = processExpressionTree(node.left);
        String rightStr = processExpressionTree(node.right);

        // 构建结果
        StringBuilder result = new StringBuilder();

        // 处理左侧子表达式
        if (node.left != null && (node.left.type == TokenType.EXPRESSION || node.left.parenthesized)) {
            // Parentheses removed during parsing are restored from the parenthesized flag, keeping
            // grouping such as "(a OR b) AND c" intact.
            result.append("(").append(leftStr).append(")");
        } else {
            result.append(leftStr);
        }

        // 添加操作符
        result.append(" ").append(node.value).append(" ");

        // 处理右侧子表达式
        if (node.right != null && (node.right.type == TokenType.EXPRESSION || node.right.parenthesized)) {
            result.append("(").append(rightStr).append(")");
        } else {
            result.append(rightStr);
        }

        // The output is rebuilt from tokens with single spaces around each operator, e.g. "a>1"
        // comes back as "a > 1".
        return result.toString();
    }

    /**
     * 构建表达式树
     */
    private ExpressionNode buildExpressionTree(List<Token> tokens) {
        // Whitespace is dropped so the index-range parsers below see only meaningful tokens; this
        // is also why merged leaves lose inner spaces, e.g. "f(a, b)" becomes "f(a,b)".
        List<Token> filteredTokens = new ArrayList<>(0);
        for (Token token : tokens) {
            if (token.type != TokenType.WHITESPACE) {
                filteredTokens.add(token);
            }
        }

        // An empty or all-blank condition yields null, which processExpressionTree renders as an
        // empty string.
        if (filteredTokens.isEmpty()) {
            return null;
        }

        // Parsing starts at the loosest level, logical operators, and descends to comparisons and
        // then arithmetic.
        return parseLogicalExpression(filteredTokens, 0, filteredTokens.size() - 1);
    }

    /**
     * 解析逻辑表达式
     */
    private ExpressionNode parseLogicalExpression(List<Token> tokens, int start, int end) {
        // 查找最外层的逻辑运算符
        int depth = 0;
        int bestPos = -1;
        Token bestToken = null;

        for (int i = start; i <= end; i++) {
            Token token = tokens.get(i);
            // Depth skips operators inside parentheses; a quoted string is a single token, so
            // parentheses inside it are never counted.
            if (token.value.equals("(")) {
                depth++;
            } else if (token.value.equals(")")) {
                depth--;
            } else if (depth == 0 && token.type == TokenType.LOGICAL_OPERATOR) {
                // No break here: the last top-level logical operator wins, so AND and OR share one
                // precedence and split left-associatively, e.g. "x AND y OR z" becomes (x AND y)
                // OR z.
                bestPos = i;
                bestToken = token;
            }
        }

        if (bestPos != -1) {
            ExpressionNode node = new ExpressionNode(bestToken);
            // An operator at the very start or end leaves an empty range, which ends as a null
            // child in parseExpression.
            node.left = parseLogicalExpression(tokens, start, bestPos - 1);
            node.right = parseLogicalExpression(tokens, bestPos + 1, end);
            // 标记比较运算符的左右变量
            markComparisonPositions(node);
            return node;
        }

        // 如果没有找到逻辑运算符，解析比较表达式
        return parseComparisonExpression(tokens, start, end);
    }

    /**
     * 解析比较表达式
     */
    private ExpressionNode parseComparisonExpression(List<Token> tokens, int start, int end) {
        int depth = 0;
        int operatorPos = -1;
        Token operatorToken = null;

        for (int i = start; i <= end; i++) {
            Token token = tokens.get(i);
            if (token.value.equals("(")) {
                depth++;
            } else if (token.value.equals(")")) {
                depth--;
            } else if (depth == 0 && token.type == TokenType.COMPARISON_OPERATOR) {
                operatorPos = i;
                operatorToken = token;
                // The first top-level comparison is the split point; the right range goes straight
                // to parseExpression, which has no comparison level, so in "a = b = c" the text
                // "b=c" becomes one merged leaf.
                break;
            }
        }

        if (operatorPos != -1) {
            ExpressionNode node = new ExpressionNode(operatorToken);
            // Comparison operands are parsed at the arithmetic level.
            node.left = parseExpression(tokens, start, operatorPos - 1);
            node.right = parseExpression(tokens, operatorPos + 1, end);
            // 标记比较运算符的左右变量
            markComparisonPositions(node);
            return node;
        }

        // 如果没有比较运算符，解析普通表达式
        return parseExpression(tokens, start, end);
    }

    /**
     * 标记比较运算符左右两侧的变量位置
     */
    private void markComparisonPositions(ExpressionNode node) {
        // Only comparison and logical nodes are handled; an arithmetic or leaf root contains no
        // comparison, so its variables stay untagged and become placeholders.
        if (node == null) {
            return;
        }

        // 如果是比较运算符
        if (node.type == TokenType.COMPARISON_OPERATOR) {
            // 标记左侧子树中的所有变量
            markVariablesAsLeft(node.left, true);
            // 标记右侧子树中的所有变量
            markVariablesAsLeft(node.right, false);
        }
        // 如果是逻辑运算符，递归标记子表达式
        else if (node.type == TokenType.LOGICAL_OPERATOR) {
            markComparisonPositions(node.left);
            markComparisonPositions(node.right);
        }
    }

    /**
     * 递归标记子树中的变量位置
     */
    private void markVariablesAsLeft(ExpressionNode node, boolean isLeft) {
        if (node == null) {
            return;
        }

        // Descends through arithmetic nodes but stops at a variable, so in "a + b > 1" both a and
        // b are tagged left and kept by name.
        if (node.type == TokenType.VARIABLE) {
            node.isLeftOfComparison = isLeft;
        } else {
            markVariablesAsLeft(node.left, isLeft);
            markVariablesAsLeft(node.right, isLeft);
        }
    }

    /**
     * 解析普通表达式
     */
    private ExpressionNode parseExpression(List<Token> tokens, int start, int end) {
        // An empty range comes from an operator at either end of its range, e.g. a leading "-" in
        // "-a" leaves the left operand null.
        if (start > end) {
            return null;
        }

        // 如果首尾是括号，去掉括号
        if (tokens.get(start).value.equals("(") && tokens.get(end).value.equals(")")
                && isMatchingParen(tokens, start, end)) {
            // Only an outer pair enclosing the whole range is stripped; the inside is reparsed
            // from the logical level, so "(a OR b)" holds a full condition, and the flag lets the
            // pair be written back.
            ExpressionNode inner = parseLogicalExpression(tokens, start + 1, end - 1);
            if (inner != null) {
                inner.parenthesized = true;
            }
            return inner;
        }

        // 如果只有一个token
        if (start == end) {
            // A single token keeps its own type, so a known variable stays VARIABLE and an unknown
            // name stays IDENTIFIER.
            Token token = tokens.get(start);
            return new ExpressionNode(token);
        }

        // 查找算术运算符
        int depth = 0;
        int operatorPos = -1;
        Token operatorToken = null;
        int minPrecedence = Integer.MAX_VALUE;

        for (int i = start; i <= end; i++) {
            Token token = tokens.get(i);
            if (token.value.equals("(")) {
                depth++;
            } else if (token.value.equals(")")) {
                depth--;
            } else if (depth == 0 && token.type == TokenType.ARITHMETIC_OPERATOR) {
                int precedence = getOperatorPrecedence(token.value);
                // Strict less-than keeps the first operator of the lowest precedence, e.g. in "a *
                // b + c - d" the '+' becomes the root with "a * b" on the left and "c - d" on the
                // right.
                if (precedence < minPrecedence) {
                    minPrecedence = precedence;
                    operatorPos = i;
                    operatorToken = token;
                }
            }
        }

        // 如果找到算术运算符
        if (operatorPos != -1) {
            ExpressionNode node = new ExpressionNode(operatorToken);
            node.left = parseExpression(tokens, start, operatorPos - 1);
            node.right = parseExpression(tokens, operatorPos + 1, end);
            return node;
        }

        // 如果没有运算符，将整个区间作为一个标记
        StringBuilder sb = new StringBuilder();
        // With no top-level operator, the range is joined back without spaces, e.g. tokens UPPER (
        // a ) become the leaf "UPPER(a)"; it counts as a variable only if the joined text is
        // itself a known variable.
        for (int i = start; i <= end; i++) {
            sb.append(tokens.get(i).value);
        }
        String value = sb.toString();
        Token token = new Token(isVariable(value) ? TokenType.VARIABLE : TokenType.VALUE, value);
        return new ExpressionNode(token);
    }

    /**
     * 判断首尾括号是否相互匹配
     */
    private boolean isMatchingParen(List<Token> tokens, int start, int end) {
        int depth = 0;
        for (int i = start; i < end; i++) {
            String v = tokens.get(i).value;
            if (v.equals("(")) {
                depth++;
            } else if (v.equals(")")) {
                depth--;
            }
            // The caller has checked that the range starts with "(" and ends with ")"; if depth
            // returns to zero before the last token, the opening parenthesis closes early, e.g.
            // "(a) + (b)" returns false and is split on '+' instead.
            if (depth == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取运算符优先级
     */
    private int getOperatorPrecedence(String operator) {
        // Lower numbers bind more loosely and become roots first: + and - are 1, * and / are 2,
        // and any other text gives 0.
        switch (operator) {
            case "+":
            case "-":
                return 1;
            case "*":
            case "/":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * 通用表达式处理方法
     *
     * @param expr               要处理的表达式
     * @param skipFirstVariable  是否跳过第一个变量
     * @param collectOnly        是否只收集变量而不修改表达式
     * @return 处理后的表达式（如果collectOnly为true，则返回空字符串）
     */
    private String processExpression(String expr, boolean skipFirstVariable, boolean collectOnly) {
        // Substitution works on raw tokens, so spaces, commas and quoted strings are copied
        // verbatim; only whole tokens exactly matching a known variable are replaced, and a
        // variable name inside quotes is left alone.
        List<Token> tokens = tokenizeExpression(expr);
        StringBuilder result = new StringBuilder();
        boolean firstVariableSkipped = false;

        for (Token token : tokens) {
            if (token.type == TokenType.VARIABLE) {
                // With skipFirstVariable the first variable is written by name and not collected,
                // and later ones become placeholders; collectOnly records variables without
                // building output.
                if (skipFirstVariable && !firstVariableSkipped) {
                    // 跳过第一个变量
                    if (!collectOnly) {
                        result.append(token.value);
                    }
                    firstVariableSkipped = true;
                } else {
                    // 其他变量替换为占位符
                    if (!collectOnly) {
                        result.append("?");
                    }
                    variableList.add(token.value);
                }
            } else {
                if (!collectOnly) {
                    result.append(token.value);
                }
            }
        }

        return collectOnly ? "" : result.toString();
    }

    /**
     * 从表达式中提取变量列表（不修改表达式）
     */
    private void processExpressionForVariables(String expr) {
        // Appends every known variable in expr, in order, to variableList without clearing it
        // first.
        processExpression(expr, false, true);
    }

    /**
     * 将表达式切割成词法单元
     */
    private List<Token> tokenizeExpression(String expr) {
        List<Token> tokens = new ArrayList<>(0);
        int pos = 0;
        int length = expr.length();

        while (pos < length) {
            char ch = expr.charAt(pos);

            // 处理空白字符
            if (Character.isWhitespace(ch)) {
                // Whitespace tokens are kept for processExpression's verbatim output and removed
                // later by buildExpressionTree.
                tokens.add(new Token(TokenType.WHITESPACE, String.valueOf(ch)));
                pos++;
                continue;
            }

            // 处理标识符（变量、字段等）
            if (Character.isLetter(ch) || ch == '_') {
                // Character.isLetter accepts any Unicode letter, so non-Latin names tokenize too;
                // dots continue an identifier, so "t.amount" is one token.
                StringBuilder identifier = new StringBuilder();
                while (pos < length && (Character.isLetterOrDigit(expr.charAt(pos)) ||
                        expr.charAt(pos) == '_' || expr.charAt(pos) == '.')) {
                    identifier.append(expr.charAt(pos));
                    pos++;
                }
                String id = identifier.toString();
                String idUpper = id.toUpperCase();

                // Words are upper-cased only to detect AND/OR in any case, and such a token is
                // stored upper-case, so "and" is written back as "AND"; the variable check uses
                // the original spelling.
                if (LOGICAL_OPERATORS.contains(idUpper)) {
                    tokens.add(new Token(TokenType.LOGICAL_OPERATOR, idUpper));
                } else if (knownVariables.contains(id)) {
                    tokens.add(new Token(TokenType.VARIABLE, id));
                } else {
                    tokens.add(new Token(TokenType.IDENTIFIER, id));
                }
                continue;
            }

            // 处理数字
            if (Character.isDigit(ch) || ch == '.') {
                // A run of digits and dots forms one token without validation, so "1.2.3" stays
                // together, and a leading dot also starts a number.
                StringBuilder number = new StringBuilder();
                while (pos < length && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.')) {
                    number.append(expr.charAt(pos));
                    pos++;
                }
                tokens.add(new Token(TokenType.NUMBER, number.toString()));
                continue;
            }

            // 处理字符串常量
            if (ch == '\'' || ch == '"') {
                // The token keeps its quotes; a backslash and the next character are copied
                // together, so an escaped quote does not end the string.
                StringBuilder str = new StringBuilder();
                char quote = ch;
                str.append(ch);
                pos++;
                while (pos < length && expr.charAt(pos) != quote) {
                    // 处理转义字符
                    if (expr.charAt(pos) == '\\' && pos + 1 < length) {
                        str.append(expr.charAt(pos));
                        pos++;
                        str.append(expr.charAt(pos));
                    } else {
                        str.append(expr.charAt(pos));
                    }
                    pos++;
                }
                // The closing quote is appended only when present; an unterminated string runs to
                // the end of the text.
                if (pos < length) {
                    str.append(expr.charAt(pos));
                    pos++;
                }
                tokens.add(new Token(TokenType.STRING, str.toString()));
                continue;
            }

            // 处理括号
            if (ch == '(' || ch == ')') {
                tokens.add(new Token(TokenType.PARENTHESIS, String.valueOf(ch)));
                pos++;
                continue;
            }

            // 处理运算符
            if (ch == '+' || ch == '-' || ch == '*' || ch == '/') {
                tokens.add(new Token(TokenType.ARITHMETIC_OPERATOR, String.valueOf(ch)));
                pos++;
                continue;
            }

            // 处理比较运算符
            if (ch == '=' || ch == '>' || ch == '<' || ch == '!') {
                // Recognized two-character forms are >=, <=, !=, <> and ==; a single =, >, < or a
                // lone ! is a one-character comparison token.
                StringBuilder operator = new StringBuilder();
                operator.append(ch);
                pos++;

                if (pos < length) {
                    char nextCh = expr.charAt(pos);
                    // 处理多字符运算符
                    if ((ch == '>' && nextCh == '=') || (ch == '<' && nextCh == '=') ||
                            (ch == '!' && nextCh == '=') || (ch == '<' && nextCh == '>') ||
                            (ch == '=' && nextCh == '=')) {
                        operator.append(nextCh);
                        pos++;
                    }
                }

                tokens.add(new Token(TokenType.COMPARISON_OPERATOR, operator.toString()));
                continue;
            }

            // 处理符号逻辑运算符
            if ((ch == '&' || ch == '|') && pos + 1 < length && expr.charAt(pos + 1) == ch) {
                // Only doubled && and || are logical operators; a single & or | falls through to
                // OTHER.
                tokens.add(new Token(TokenType.LOGICAL_OPERATOR, expr.substring(pos, pos + 2)));
                pos += 2;
                continue;
            }

            // 处理其他字符
            tokens.add(new Token(TokenType.OTHER, String.valueOf(ch)));
            // Any other character, such as a comma, becomes a one-character OTHER token.
            pos++;
        }

        return tokens;
    }

    /**
     * 判断一个token是否是变量
     */
    private boolean isVariable(String token) {
        // 检查token是否在已知变量集合中
        return knownVariables.contains(token);
    }


    /**
     * 分割函数参数，考虑括号内的逗号
     */
    private List<String> splitFunctionArgs(String params) {
        // Splits only on top-level commas outside quotes, e.g. "a>1, UPPER(b,c), 'x,y'" gives
        // three trimmed arguments.
        List<String> args = new ArrayList<>(0);
        int start = 0;
        int depth = 0;

        // Holds the active quote character, or 0 when outside a string; commas and parentheses
        // inside quotes are ignored.
        char quote = 0;

        for (int i = 0; i < params.length(); i++) {
            char ch = params.charAt(i);
            if (quote != 0) {
                // A backslash inside a string skips the next character, so an escaped quote does
                // not close it.
                if (ch == '\\') {
                    i++;
                } else if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                // 在顶层找到逗号，分割参数
                args.add(params.substring(start, i).trim());
                start = i + 1;
            }
        }

        // 添加最后一个参数
        if (start < params.length()) {
            // The last piece is added only when text remains after the final comma, so "a,b,"
            // gives [a, b] and "" gives an empty list, while "a,,b" keeps an empty middle
            // argument.
            args.add(params.substring(start).trim());
        }

        return args;
    }

    /**
     * Token类型枚举
     */
    private enum TokenType {
        VARIABLE,           // 变量
        IDENTIFIER,         // 标识符（非变量）
        NUMBER,             // 数字
        STRING,             // 字符串常量
        COMPARISON_OPERATOR,// 比较运算符
        LOGICAL_OPERATOR,   // 逻辑运算符
        ARITHMETIC_OPERATOR,// 算术运算符
        PARENTHESIS,        // 括号
        WHITESPACE,         // 空白字符
        /**
         * Given to merged leaves from parseExpression whose joined text is not a known variable,
         * e.g. "UPPER(a)".
         */
        VALUE,              // 固定值
        OTHER,              // 其他字符
        EXPRESSION
    }

    /**
     * Token类，用于表示词法单元
     */
    private static class Token {
        TokenType type;
        /**
         * Exact source text, except logical words, which are stored upper-cased.
         */
        String value;

        Token(TokenType type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * 表达式树节点类
     */
    private static class ExpressionNode {
        TokenType type;
        String value;
        /**
         * Set by markVariablesAsLeft; when true, processExpressionTree writes the name instead of
         * a placeholder.
         */
        boolean isLeftOfComparison;
        /**
         * Set when parseExpression stripped an enclosing pair of parentheses, so the output can
         * restore them.
         */
        boolean parenthesized;
        ExpressionNode left;
        ExpressionNode right;

        ExpressionNode(Token token) {
            this.type = token.type;
            this.value = token.value;
            this.isLeftOfComparison = false;
            this.left = null;
            this.right = null;
        }
    }

    /**
     * 解析结果类
     */
    public static class ParseResult {
        private final String processedExpression;
        /**
         * One entry per placeholder in output order; repeated variables appear once for each
         * occurrence.
         */
        private final List<String> variables;

        public ParseResult(String processedExpression, List<String> variables) {
            this.processedExpression = processedExpression;
            this.variables = variables;
        }

        public String getProcessedExpression() {
            return processedExpression;
        }

        public List<String> getVariables() {
            return variables;
        }

        @Override
        public String toString() {
            return "express: " + processedExpression + "\n" + "variable list: " + variables;
        }
    }

    /**
     * 参数值类型枚举
     */
    public enum ParamValueType {
        VARIABLE,   // 变量
        STRING,     // 字面值（字符串）
        NUMBER      // 字面值（数字）
    }

    /**
     * 参数值类
     */
    public static class ParamValue {
        private final ParamValueType type;
        private final String value;

        public ParamValue(ParamValueType type, String value) {
            this.type = type;
            this.value = value;
        }

        public ParamValueType getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "[" + type + ": " + value + "]";
        }
    }

    /**
     * 提取IF函数中的第2和第3个参数及其类型
     *
     * @param expression IF函数表达式
     * @return IF函数中第2和第3个参数的类型和值
     * @throws KDBizException 如果表达式不是IF函数或IF函数参数不是3个
     */
    public List<ParamValue> extractIfParameters(String expression) {
        List<ParamValue> result = new ArrayList<>(0);
        // The check below needs "IF(" at the start in any case, with no space before the
        // parenthesis, which is stricter than extractFunctionName's trimmed name.
        expression = expression.trim();

        // 检查是否是IF函数
        if (!expression.toUpperCase().startsWith("IF(") || !expression.endsWith(")")) {
            throw new KDBizException(ResManager.loadKDString("表达式不是IF函数", "IntegratedModeCalcFieldParser_2", "epm-epml-business"));
        }


        // 提取参数内容
        int openParenIndex = expression.indexOf('(');
        String params = expression.substring(openParenIndex + 1, expression.length() - 1).trim();

        // 分割参数
        List<String> args = splitFunctionArgs(params);

        // 确保有3个参数
        if (args.size() != 3) {
            throw new KDBizException(ResManager.loadKDString("IF函数必须有3个参数", "IntegratedModeCalcFieldParser_3", "epm-epml-business"));
        }

        // 处理第2和第3个参数
        for (int i = 1; i <= 2; i++) {
            // Only the branch arguments at positions 1 and 2 are classified; the condition is
            // ignored and variableList is not touched, so this can run without parse.
            String arg = args.get(i).trim();
            ParamValue paramValue = parseParamValue(arg);
            result.add(paramValue);
        }

        return result;
    }

    /**
     * 解析参数值，确定其类型
     *
     * @param arg 参数字符串
     * @return 解析后的参数值对象
     */
    private ParamValue parseParamValue(String arg) {
        // 去除首尾空白
        arg = arg.trim();

        // 如果是字符串常量（单引号或双引号包裹）
        if ((arg.startsWith("'") && arg.endsWith("'")) || (arg.startsWith("\"") && arg.endsWith("\""))) {
            // 去除引号，保留内部内容
            String value = arg.substring(1, arg.length() - 1);
            // Matching outer quotes are stripped, e.g. 'abc' gives STRING abc.
            return new ParamValue(ParamValueType.STRING, value);
        }

        // 尝试解析为数字
        try {
            // 尝试解析为整数
            Integer.parseInt(arg);
            // Integer is tried first, then Double, so "9999999999", which is out of int range,
            // still counts as NUMBER, as do "1.5" and "1e3"; the original text is kept, not a
            // parsed value.
            return new ParamValue(ParamValueType.NUMBER, arg);
        } catch (NumberFormatException e1) {
            try {
                // 尝试解析为浮点数
                Double.parseDouble(arg);
                return new ParamValue(ParamValueType.NUMBER, arg);
            } catch (NumberFormatException e2) {
                // 不是数字，检查是否在已知变量集合中
                if (knownVariables.contains(arg)) {
                    return new ParamValue(ParamValueType.VARIABLE, arg);
                } else {
                    // Unquoted text that is neither a number nor a known variable is still
                    // reported as STRING, exactly as written.
                    return new ParamValue(ParamValueType.STRING, arg);
                }
            }
        }
    }

    /**
     * 提取表达式中的函数名称
     *
     * @param expression 要分析的表达式
     * @return 函数名称
     */
    public String extractFunctionName(String expression) {
        expression = expression.trim();

        // 查找第一个左括号的位置
        int openParenIndex = expression.indexOf('(');
        // Without a '(' there is no function call.
        if (openParenIndex == -1) {
            return null;
        }

        // 提取函数名称并转换为大写
        String funcName = expression.substring(0, openParenIndex).trim();
        // Only a plain identifier counts, so dotted names and text like "a + f" return null, and
        // "(a+b)" gives an empty name that also fails.
        if (!funcName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return null;
        }
        // Upper-casing lets "if(" and "If(" both route to IF.
        return funcName.toUpperCase();
    }

}
