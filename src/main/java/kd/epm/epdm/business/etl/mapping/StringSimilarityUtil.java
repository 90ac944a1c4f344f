/*
 * Maps an algorithm name to one of the shared similarity singletons and runs it on two inputs. A
 * null name selects longest common subsequence; an unknown name fails.
 */
package kd.epm.epdm.business.etl.mapping;

import kd.bos.dataentity.resource.ResManager;

public class StringSimilarityUtil {

    public static double calculateSimilarity(final String algorithm, final CharSequence left, final CharSequence right) {
        // Lookup happens first, so an unsupported name throws before either input is read.
        IStringSimilarity similarity = findSimilarityAlgorithm(algorithm);

        return similarity.calculate(left, right);
    }

    public static IStringSimilarity findSimilarityAlgorithm(final String name) {
        // Null is handled here because switching on a null string would throw
        // NullPointerException.
        if (name == null) {
            // 默认使用最长公共子序列
            return LongestCommonSubsquenceSimilarity.INSTANCE;
        } else {
            return innerFindSimilarityAlgorithm(name);
        }
    }

    private static IStringSimilarity innerFindSimilarityAlgorithm(final String name) {
        // Names match exactly and case-sensitively, so "jaccard" falls through to the exception.
        switch (name) {
            case "Jaccard":
                return JaccardSimilarity.INSTANCE;

            case "LongestCommonSubsquence":
                return LongestCommonSubsquenceSimilarity.INSTANCE;

            case "IgCaseLongestCommonSubsquence":
                return IgCaseLongestCommonSubsquenceSimilarity.INSTANCE;
        }

        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的字符串相似度算法：%1$s。", "StringSimilarityUtil_1", "epm-epml-business", new Object[0]), name));
    }
}
