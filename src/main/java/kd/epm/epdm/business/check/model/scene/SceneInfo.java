/*
 * Carries one check scene's settings together with its voucher and balance models. addField routes
 * each incoming field by category into one of the two models, which then hold the typed fields.
 * billStatus has no getter and is read only through isEnable.
 */
package kd.epm.epdm.business.check.model.scene;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.common.check.enums.CheckBillnoStatusEnum;
import kd.epm.epdm.common.check.enums.CheckTypeEnum;
import kd.epm.epdm.common.check.enums.FieldCategoryEnum;

/**
 * 校验方案信息
 *
 */
public class SceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One shared instance with every field at its default (0 or null) and empty models, used as an
     * empty value; any setter called on it changes that single shared object.
     */
    public final static SceneInfo EMPTY_SCENEINFO = new SceneInfo();

    /**
     * 校验方案主键id(不是编码)
     */
    private long pkId;

    /**
     * 方案编码
     */
    private String number;

    /**
     * 方案名称
     */
    private ILocaleString name;

    /**
     * 校验方案类型
     */
    private CheckTypeEnum checkType;

    /**
     * 期间维度id
     */
    private long periodType;

    /**
     * 汇率方案id
     */
    private long rateplan;

    /**
     * 组织维度id
     */
    private long orgStructPlan;

    /**
     * 科目立账id
     */
    private long accountObject;

    /**
     * 说明
     */
    private ILocaleString desc;

    /**
     * Compared against the enabled status in isEnable.
     */
    private String billStatus;

    /**
     * 管理组id
     */
    private int groupNum;

    /**
     * 凭证模型
     */
    private final VoucherModel voucherModel = new VoucherModel();

    /**
     * 余额表模型
     */
    private final BalanceModel balanceModel = new BalanceModel();

    public boolean isEnable(){
        // Calling equals on the enum's status means a null billStatus returns false instead of
        // throwing.
        return CheckBillnoStatusEnum.EABLE.getStatus().equals(billStatus);
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public CheckTypeEnum getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckTypeEnum checkType) {
        this.checkType = checkType;
    }

    public long getPeriodType() {
        return periodType;
    }

    public void setPeriodType(long periodType) {
        this.periodType = periodType;
    }

    public VoucherModel getVoucherModel() {
        return voucherModel;
    }

    public BalanceModel getBalanceModel() {
        return balanceModel;
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public long getRateplan() {
        return rateplan;
    }

    public void setRateplan(long rateplan) {
        this.rateplan = rateplan;
    }

    public long getOrgStructPlan() {
        return orgStructPlan;
    }

    public void setOrgStructPlan(long orgStructPlan) {
        this.orgStructPlan = orgStructPlan;
    }

    public long getAccountObject() {
        return accountObject;
    }

    public void setAccountObject(long accountObject) {
        this.accountObject = accountObject;
    }

    public ILocaleString getDesc() {
        return desc;
    }

    public void setDesc(ILocaleString desc) {
        this.desc = desc;
    }

    public int getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(int groupNum) {
        this.groupNum = groupNum;
    }

    public void addField(FieldCategoryEnum categoryEnum, Field field) {
        // Each category maps to exactly one model method, which sets the field's type ("Title",
        // "Line" or "IT") before storing it; the two IT categories keep voucher and balance IT
        // fields in different models. A null category throws NullPointerException at the switch.
        switch (categoryEnum) {
            case VOUCHER_HEAD:
                this.getVoucherModel().addHeadField(field);
                break;
            case VOUCHER_IT:
                this.getVoucherModel().addItField(field);
                break;
            case VOUCHER_LINE:
                this.getVoucherModel().addLineField(field);
                break;
            case DIMENSION:
                this.getBalanceModel().addDimField(field);
                break;
            case METRIC:
                this.getBalanceModel().addMergicField(field);
                break;
            case BALANCE_IT:
                this.getBalanceModel().addItField(field);
                break;
            // Any other category is ignored, so the field is stored nowhere and no error is
            // raised.
            default:
        }
    }
}
