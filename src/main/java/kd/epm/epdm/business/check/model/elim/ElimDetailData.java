/*
 * Wraps one elimination detail row and reads its own and counterpart entity through field names
 * supplied by the caller. Amounts are the row's "debit" and "credit"; the balance is debit minus
 * credit, and setSummary writes a balance back onto exactly one side.
 */
package kd.epm.epdm.business.check.model.elim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

public class ElimDetailData {
    private final String myEntityField, opEntityField;
    /**
     * Fixed at construction from the debit then present; later calls to setSummary or set("debit",
     * …) do not update it.
     */
    private boolean isDebit = false;
    private final DynamicObject data;
    public ElimDetailData(String myEntityField, String opEntityField, DynamicObject data) {
        this.data = data;
        this.myEntityField = myEntityField;
        this.opEntityField = opEntityField;
        // Must run after data is assigned, because getDebit reads from data.
        this.isDebit = !CheckCommonUtil.isZeroBigDecimal(getDebit());
    }

    /**
     * 创建时借方是否非零
     *
     * @return 如果是借方组,返回true，否则为false
     */
    public boolean isDebit() {
        return isDebit;
    }

    /**
     * 获取当前被分配实体
     */
    public String getMyEntity() {
        return getData().getString(myEntityField);
    }

    /**
     * 获取当前对方实体
     */
    public String getOpEntity() {
        return getData().getString(opEntityField);
    }

    public DynamicObject getData(){
        return this.data;
    }

    /**
     * 获取当前余额
     * @return 借方减贷方
     */
    public BigDecimal getSummary() {
        return CheckCommonUtil.subtract(getDebit(), getCredit());
    }

    /**
     * 获取当前借方
     * @return 借方记录
     */
    public BigDecimal getDebit() {
        return getData().getBigDecimal("debit");
    }

    /**
     * 获取当前贷方
     * @return 贷方记录
     */
    public BigDecimal getCredit() {
        return getData().getBigDecimal("credit");
    }

    @Override
    public ElimDetailData clone() {
        // The copy has its id cleared so it is saved as a new row. The new wrapper recomputes
        // isDebit from the copied debit.
        DynamicObject data = DynUtils.copyDynamicObject(getData(), false);
        // 内码id使用新增状态,避免更新
        data.set("id", null);
        return new ElimDetailData(myEntityField, opEntityField, data);
    }

    /**
     * Writes straight to the wrapped object and bypasses the isDebit flag.
     */
    public final void set(String propertyName, Object value) {
        getData().set(propertyName, value);
    }

    /**
     * 检查行是否有效，借贷方都是0则无效
     * @return 是否为有效行
     */
    public boolean isEffectiveRow() {
        // A row is effective when at least one side is non-zero; debit 0 with credit 0 is
        // ineffective.
        return !CheckCommonUtil.isZeroBigDecimal(getDebit()) || !CheckCommonUtil.isZeroBigDecimal(getCredit());
    }

    /**
     * 更新借贷方金额
     */
    public void setSummary(BigDecimal amt) {
        // Null counts as zero. For example, amt 50 gives debit 50 and credit 0; amt -30 gives
        // debit 0 and credit 30; zero or null clears both. At most one side is left non-zero.
        int symbol = amt == null ? 0 : amt.compareTo(BigDecimal.ZERO) ;
        if (symbol == 0){
            data.set("debit", BigDecimal.ZERO);
            data.set("credit", BigDecimal.ZERO);
        } else if (symbol > 0){
            data.set("credit", BigDecimal.ZERO);
            data.set("debit", amt);
        }
        else{
            data.set("debit", BigDecimal.ZERO);
            data.set("credit", amt.negate());
        }
    }
}
