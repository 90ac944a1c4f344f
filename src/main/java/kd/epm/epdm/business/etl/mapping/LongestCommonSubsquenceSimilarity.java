/*
 * Scores two strings as twice their longest common subsequence length over the sum of their
 * lengths, so equal strings score 1.0 and strings with no shared characters score 0.0. The
 * subsequence length comes from a dynamic-programming pass that keeps only two rows.
 */
package kd.epm.epdm.business.etl.mapping;

/**
 * 最长公共子序列相似度：2 * LCS长度 / (左长度 + 右长度)
 */
public class LongestCommonSubsquenceSimilarity implements IStringSimilarity {
    public static final LongestCommonSubsquenceSimilarity INSTANCE = new LongestCommonSubsquenceSimilarity();

    private LongestCommonSubsquenceSimilarity() {
    }

    @Override
    public double calculate(final CharSequence left, final CharSequence right) {
        if (left == null || right == null) {
            return left == right ? 1.0D : 0.0D;
        }
        // For "abcd" and "acd", the common subsequence is "acd" with length 3 and the total is 7,
        // so the score is 6/7, about 0.857.
        int total = left.length() + right.length();
        // Two empty strings count as identical.
        if (total == 0) {
            return 1.0D;
        }
        return 2.0D * longestCommonSubsequenceLength(left, right) / total;
    }

    /**
     * 动态规划求最长公共子序列长度，只保留两行
     */
    static int longestCommonSubsequenceLength(final CharSequence left, final CharSequence right) {
        int n = right.length();
        int[] prev = new int[n + 1];
        int[] cur = new int[n + 1];
        // prev holds row i-1 and cur is filled as row i; swapping them after each row leaves the
        // latest row in prev. Index 0 stays 0 in both arrays, so memory grows only with the length
        // of right.
        for (int i = 1; i <= left.length(); i++) {
            char c = left.charAt(i - 1);
            for (int j = 1; j <= n; j++) {
                if (c == right.charAt(j - 1)) {
                    cur[j] = prev[j - 1] + 1;
                } else {
                    cur[j] = Math.max(prev[j], cur[j - 1]);
                }
            }
            int[] tmp = prev;
            prev = cur;
            cur = tmp;
        }
        // When left is empty the loop never runs, and the all-zero row gives length 0.
        return prev[n];
    }
}
