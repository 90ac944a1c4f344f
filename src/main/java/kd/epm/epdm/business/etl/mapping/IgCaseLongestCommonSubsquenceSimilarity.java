/*
 * Gives a case-insensitive form of the longest-common-subsequence score by lower-casing both
 * inputs and handing them to the case-sensitive singleton.
 */
package kd.epm.epdm.business.etl.mapping;

/**
 * 最长公共子序列，不区分大小写
 */
public class IgCaseLongestCommonSubsquenceSimilarity implements IStringSimilarity {
    public static final IgCaseLongestCommonSubsquenceSimilarity INSTANCE = new IgCaseLongestCommonSubsquenceSimilarity();

    private IgCaseLongestCommonSubsquenceSimilarity() {
    }

    @Override
    public double calculate(final CharSequence left, final CharSequence right) {
        CharSequence l = left;
        if (l != null) {
            // Lower-casing uses the default locale; a null input skips this and reaches the
            // delegate unchanged.
            l = l.toString().toLowerCase();
        }

        CharSequence r = right;
        if (r != null) {
            r = r.toString().toLowerCase();
        }

        return LongestCommonSubsquenceSimilarity.INSTANCE.calculate(l, r);
    }

}
