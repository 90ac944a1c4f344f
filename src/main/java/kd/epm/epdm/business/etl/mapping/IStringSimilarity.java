/*
 * Defines the contract for scoring how alike two character sequences are.
 */
package kd.epm.epdm.business.etl.mapping;

public interface IStringSimilarity {
    /**
     * 计算两个字符串相似度。
     *
     * @return 返回值在[0..1]之间。1表示左右字符串完全相同。0表示字符串完全不同，没有任何交集。
     */
    double calculate(CharSequence left, CharSequence right);
}
