/*
 * Scores two strings from 0.0 to 1.0 by the share of distinct characters they have in common,
 * exposed through one shared instance.
 */
package kd.epm.epdm.business.etl.mapping;

import java.util.HashSet;
import java.util.Set;

/**
 * Jaccard 相似度：两个字符串的字符集合交集大小 / 并集大小
 */
public class JaccardSimilarity implements IStringSimilarity {
    public static final JaccardSimilarity INSTANCE = new JaccardSimilarity();

    private JaccardSimilarity() {
    }

    @Override
    public double calculate(final CharSequence left, final CharSequence right) {
        if (left == null || right == null) {
            // Two nulls score 1.0, and exactly one null scores 0.0.
            return left == right ? 1.0D : 0.0D;
        }
        Set<Character> leftSet = toSet(left);
        Set<Character> rightSet = toSet(right);
        Set<Character> union = new HashSet<>(leftSet);
        union.addAll(rightSet);
        // Both inputs are empty, so the union is empty; the method returns 1.0 instead of dividing
        // by zero.
        if (union.isEmpty()) {
            return 1.0D;
        }
        // retainAll turns leftSet into the intersection, so the union must be copied first. For
        // "abc" and "bcd", the intersection {b,c} has 2 elements and the union has 4, giving 0.5.
        // Repeated characters count once, so "aab" and "ab" score 1.0.
        leftSet.retainAll(rightSet);
        return (double) leftSet.size() / union.size();
    }

    private static Set<Character> toSet(final CharSequence cs) {
        Set<Character> set = new HashSet<>(cs.length());
        for (int i = 0; i < cs.length(); i++) {
            set.add(cs.charAt(i));
        }
        return set;
    }
}
