/*
 * Converts balance check data into a target currency for the organizations in a convert context,
 * for one scene, check template and period. `execute` first drops organizations that already have
 * a row in the convert-status table. It then reads balance check rows held in their base currency
 * and collects history accounts per organization. Each remaining organization is converted under a
 * distributed lock, and its convert status is saved on success. Errors from every step are
 * gathered into one `CheckResult` rather than thrown.
 */
package kd.epm.epdm.business.check.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.check.AccountInfo;
import kd.epm.epbs.business.check.AccountServiceHelper;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.check.ExchangeTypeEnum;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.balance.BalanceComputeContext;
import kd.epm.epdm.business.balance.BalanceComputeOrgBean;
import kd.epm.epdm.business.balance.BalanceComputeServiceFactory;
import kd.epm.epdm.business.check.model.algox.CkLink;
import kd.epm.epdm.business.check.model.convert.ConvertContext;
import kd.epm.epdm.business.check.servicehelper.CheckConvertHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;

public class BalanceConvertService {
    /**
     * Supplies the scene, check template, period, target currency and organization numbers read
     * throughout `execute`.
     */
    private ConvertContext _ctx;/*业务数据*/
    private CkLink ckLink;
    /**
     * One result per service object, so calling `execute` twice on the same instance adds errors
     * to the same result.
     */
    private final CheckResult checkResult = CheckResult.of();
    /**
     * Column names of the filter entry collection handed to `BalanceComputeContext`; shared by
     * every instance.
     */
    private final static FilterEntityKey entityKey = new FilterEntityKey("filter_field",
            "filter_compare", "left_bracket", "filter_value", "filter_datatype", "right_bracket", "union");

    public BalanceConvertService(ConvertContext ctx) {
        _ctx = ctx;
        // Built from the scene primary key and read only by `getCKFinal`.
        ckLink = new CkLink(ctx.getSceneInfo().getPkId());
    }

    public CheckResult execute() {
        // An unavailable context returns at once with its error message, and no query runs.
        if (!_ctx.isAvailable()) {
            checkResult.addError(_ctx.getErrMsg().toString());
            return checkResult;
        }


        try {
            // Works on a copy, so removing converted organizations below leaves the context's list
            // unchanged and drops duplicates.
            Set<String> needCvtOrgNums = new HashSet<>(_ctx.getOrgNumbers());

            //1、转换检查快速判断
            QFilter cvtQfilter = new QFilter("scene", "=", _ctx.getSceneInfo().getPkId());
            cvtQfilter.and("checktmpl", "=", _ctx.getCheckTmpl().getId());
            cvtQfilter.and("period", "=", _ctx.getPeriodDyn().getString("number"));
            cvtQfilter.and("tarcurrency", "=", _ctx.getTarCurNum());
            cvtQfilter.and("entityfield", "=", _ctx.getCheckTmpl().getMyEntityField());
            // A status row matches on scene, template, period number, target currency, entity
            // field and organization together.
            cvtQfilter.and("entity", "in", needCvtOrgNums);

            //1.1、过滤已作业的组织
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryConvertStatus", "epml_checkconvertstatus",
                    "id,entity", cvtQfilter.toArray(), null)) {
                while (dataSet.hasNext()){
                    Row row=dataSet.next();
                    String entity = row.getString("entity");
                    // An organization with a status row for this key has already been converted
                    // and is skipped.
                    needCvtOrgNums.remove(entity);
                }
            }
            // When every organization is already converted, the result is returned with no errors
            // and no conversion runs.
            if (needCvtOrgNums.isEmpty())
                return checkResult;

            //3、查询折算差科目
            Map<String, Set<String>> needCacheHisAccount = new HashMap<>(8);
            Map<String, AccountInfo> accountInfoMap = AccountServiceHelper.getAccountListByCatalogId(_ctx.getSceneInfo().getAccountObject());
            QFilter qFilter = new QFilter("checktmpl", "=", _ctx.getCheckTmpl().getId());
            qFilter.and("fperiod", "=", _ctx.getPeriodDyn().getString("number"));
            qFilter.and("fcurrency", "!=", _ctx.getTarCurNum());
            // Compares two columns rather than a value, so only rows whose currency equals their
            // base currency and differs from the target are read.
            qFilter.and(QFilter.sqlExpress("fbasecurrency", "=", "fcurrency"));
            qFilter.and(_ctx.getCheckTmpl().getMyEntityField(), "in", needCvtOrgNums);
            try (DataSet dataSet = CheckDBServiceHelper.queryDataSet(CheckRecordHelper.getCheckBizModelQueryParam(_ctx.getSceneInfo().getPkId(), CheckMainModelTypeEnum.BALANCE, Sets.newHashSet(
                    "id", "faccount", "diff",
                    "srcperiod",
                    _ctx.getCheckTmpl().getMyEntityField()
            ), qFilter.toArray()))) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    AccountInfo accountInfo = accountInfoMap.get(row.getString("faccount"));
                    // Rows whose account is not in the scene's account catalog are ignored.
                    if (accountInfo == null)
                        continue;

                    String orgNum = row.getString(_ctx.getCheckTmpl().getMyEntityField());
                    needCvtOrgNums.add(row.getString(_ctx.getCheckTmpl().getMyEntityField()));
                    //历史账户
                    if (AccountTypeEnum.isLossOrCash(accountInfo.getAccountType())
                            && accountInfo.getExchangeType() == ExchangeTypeEnum.avgrate
                            && StringUtils.isBlank(row.getString("srcperiod"))) {
                        // Accounts of loss or cash type, exchanged at average rate, with a blank
                        // source period, are collected per organization and passed to the
                        // converter as `needCacheHisAccount`.
                        needCacheHisAccount.computeIfAbsent(orgNum, k -> new HashSet<>()).add(accountInfo.getNumber());
                    }
                }
            }
            //需要转换的组织判空
            if(needCvtOrgNums.isEmpty()){
               return checkResult;
            }

            //4、折算
            BalanceComputeContext context = new BalanceComputeContext(
                    GlobalIdUtil.genGlobalLongId()
                    , _ctx.getPeriodTypeDyn(), _ctx.getPeriodDyn()
                    , null
                    , needCvtOrgNums.stream().collect(Collectors.toMap((m) -> GlobalIdUtil.genGlobalLongId(), v -> v))
                    , BusinessDataServiceHelper.newDynamicObject("epml_balance_compute").getDynamicObjectCollection("filters")
                    , entityKey, false);
            // The context above keys each organization number by a freshly generated global id and
            // starts with an empty filter collection from a new `epml_balance_compute` object. The
            // balance table is taken from the scene route.
            context.setBalanceTableName(_ctx.getSceneRoute().getBalanceModelRouteBean().getTable());

            // The dimension fields are the balance model's dimension fields plus the system group
            // key and group dimension fields.
            List<String> fieldsBalanceDims = new ArrayList<>(_ctx.getSceneInfo().getBalanceModel().getDimFieldMap().keySet());
            fieldsBalanceDims.add(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField());
            fieldsBalanceDims.add(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPDIM.getField());
            context.setFieldsBalanceDims(fieldsBalanceDims);
            // The converter gets the scene, plan id, account catalog, history accounts and target
            // currency through this map.
            Map<String, Object> params = new HashMap<>();
            params.put("scene", _ctx.getSceneInfo().getPkId());
            params.put("checkPlanId", _ctx.getCheckTmpl().getId());
            params.put("accountCatalogId", _ctx.getSceneInfo().getAccountObject());
            params.put("needCacheHisAccount", needCacheHisAccount);
            params.put("tarCurrencyNum",_ctx.getTarCurNum());
            CheckBalanceConvertService convertService = BalanceComputeServiceFactory.getConvert(context, params);
            // Organizations are converted one at a time. A failure or lock timeout for one
            // organization is recorded and the loop moves on.
            for (BalanceComputeOrgBean orgBean : convertService.getOrgInfos().values()) {
                //同组织同币别加锁
                try (DLock lock = DLock.create(getLockKey(orgBean.getOrgNumber()))) {
                    // Waits up to 10000 for the lock before giving up on this organization.
                    if (lock.tryLock(10000)) {
                        EPDMComputeResponse res = (EPDMComputeResponse) convertService.compute(orgBean);
                        // Status is saved only on success, so a failed organization is picked up
                        // again by the next `execute`.
                        if (res.isSuccess()) {
                            CheckConvertHelper.saveConvertStatus(_ctx,
                                    orgBean.getOrgNumber(),
                                    _ctx.getPeriodDyn().getString("number"));
                        } else {
                            checkResult.addError(res.getMessage());
                        }
                    } else {
                        // The message names the organization and target currency so the user can
                        // retry later.
                        checkResult.addError(String.format(ResManager.loadKDString("组织%1$s目标币%2$s正在进行折算，请稍后重试。", "BalanceConvertService_1", "epm-epml-business", new Object[0]), orgBean.getOrgNumber(),_ctx.getTarCurNum()));
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable ends the remaining work, and its text is added to the result instead
            // of propagating.
            checkResult.addError(ThrowableHelper.toString(e));
        }
        return checkResult;
    }

    private String getCKFinal() {
        // Returns the final-clause text chosen by whether the check link uses ClickHouse.
        return DbQueryUtils.getCKFinal(ckLink.isClickHouse());
    }

    /**
     * Joins the parts with "|". For example, scene 1, template 2, period id 3, organization "A01"
     * and currency "CNY" give "docheck|1|2|3|A01|CNY".
     */
    private String getLockKey(String orgNum) {
        List<String> list = new ArrayList<>(16);
        list.add("docheck");
        list.add(_ctx.getSceneInfo().getPkId() + "");
        list.add(_ctx.getCheckTmpl().getId().toString());
        // Uses the period id here, while the status queries filter on the period number.
        list.add(_ctx.getPeriodDyn().getString("id"));
        list.add(orgNum);
        list.add(_ctx.getTarCurNum());

        return String.join("|", list);
    }

    private static final String SQL_$CK = "$CK";
}
