/*
 * Runs one reconciliation pass for a pair of organizations in one period, and reports context and
 * lock failures through the returned CheckResult. execute initializes the context and takes a
 * distributed lock keyed by scene, template, period and the organization pair. beforeCheck
 * collects voucher rows and last period's confirmed detail rows that still carry a difference into
 * checkDatas. doCheck groups them by currency, organization pair and check-dimension key, skips
 * groups that already have a confirmed manual result, and builds one summary with detail lines per
 * remaining group; doDiff then processes each pair. afterCheck numbers the summaries and, in one
 * transaction, replaces the period's non-manual results with the new ones.
 */
package kd.epm.epdm.business.check.service;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.record.CheckContext;
import kd.epm.epdm.business.check.model.record.CheckData;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.record.EntityKey;
import kd.epm.epdm.business.check.servicehelper.CheckCommonServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDiffProcessHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckConfirmTypeEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;

/**
 * 对账执行处理
 */
public class CheckRecordService {

	/**
	 * Context shared by every step; its fields, template, period and organization pair drive all
	 * filters and the lock key.
	 */
	private CheckContext _ctx;
	private CheckResult checkResult = CheckResult.of();
	/**
	 * Rows waiting to be matched: filled by beforeCheck, then grouped and consumed by doCheck.
	 */
	private List<CheckData> checkDatas = new ArrayList<>();
	/**
	 * One entry per built group: the summary object and its detail objects. doCheck fills it,
	 * doDiff processes it and afterCheck numbers and inserts it.
	 */
	private List<Pair<DynamicObject, List<DynamicObject>>> checkRecordPairs = new ArrayList<>(16);
	/**
	 * Confirmed manual summaries indexed by currency, organization pair and group key. doCheck
	 * replaces this map and isLocked reads it, so groups already settled by hand are not rebuilt.
	 */
	private Map<String, Map<EntityKey, Map<String, List<Row>>>> LockedSumRecordRows = new HashMap<>(16);

	public CheckRecordService(CheckContext ctx) {
		_ctx = ctx;
	}

	public CheckResult execute() {

		// Initialization comes first; if the context reports it is unavailable, its message is
		// returned without locking or touching data.
		_ctx.init();

		if(!_ctx.isAvailable()){
			checkResult.addError(_ctx.getErrMsg());
			return checkResult;
		}

		// 初始化完毕,可以开始对账处理
		try (DLock lock = DLock.create(getLockKey())) {
			// 在限定时间内获取不到锁,说明此时有人在处理对账
			if (lock.tryLock(10000L)) {
				// Order matters: doCheck reads the checkDatas that beforeCheck fills, doDiff needs
				// the pairs from doCheck, and afterCheck persists what the earlier steps produced.
				beforeCheck();
				doCheck();
				doDiff();
				afterCheck();
			} else {
				// Reached when the lock is not obtained within 10 seconds. The message names both
				// organizations of the ordered pair.
				checkResult.addError(String.format(
						ResManager.loadKDString("%1$s和%2$s正在进行对账，请稍后重试。", "CheckRecordService_1", "epm-epml-business", new Object[0]),
						_ctx.getEntityKey().getOrderEntity().p1, _ctx.getEntityKey().getOrderEntity().p2));
			}
		}
		return checkResult;
	}

	/**
	 * Builds the lock key by joining the parts with "|". For example, scene 5, template 12, period
	 * 301 and organizations A and B give "docheck|5|12|301|A|B". It uses the ordered organization
	 * pair from the EntityKey.
	 */
	private String getLockKey() {
		List<String> list = new ArrayList<>(16);
		list.add("docheck");
		list.add(_ctx.getSceneInfo().getPkId()+"");
		list.add(_ctx.getCheckTmpl().getId().toString());
		list.add(_ctx.getCheckParam().getPeriod().p1.toString());
		list.add(_ctx.getEntityKey().getOrderEntity().p1);// 主体组织
		list.add(_ctx.getEntityKey().getOrderEntity().p2);// 对方组织
		return String.join("|", list);
	}

	private void beforeCheck() {

		// 1.查询凭证数据
		QFilter qfilter1 = new QFilter(_ctx.getMyEntityField(),
				"=", _ctx.getEntityKey().getMycompany())
				.and(_ctx.getOpEntityField(),
						"=", _ctx.getEntityKey().getCompany());

		// The OR adds the reversed direction, so rows are found whichever of the two organizations
		// is on the own side.
		qfilter1.or(
				new QFilter(_ctx.getMyEntityField(),
						"=", _ctx.getEntityKey().getCompany())
						.and(_ctx.getOpEntityField(),
								"=", _ctx.getEntityKey().getMycompany()));

		QFilter qfilter2 = new QFilter("fperiod",
				"=", _ctx.getCheckParam().getPeriod().p2);

		// Only accounts configured in the check template are read.
		QFilter qfilter3 = new QFilter("faccount",
				"in", _ctx.getCheckTmpl().getAllAccountNums());
		// 检出凭证数据
		List<Row> voucherSrcData = CheckDBServiceHelper.query(
				CheckRecordHelper.getCheckBizModelQueryParam(_ctx.getSceneInfo().getPkId(),
				CheckMainModelTypeEnum.VOURCHER,
						new HashSet<>(), qfilter1, qfilter2, qfilter3));
		// Rows with no own organization, or whose own organization equals the counterpart, are
		// skipped, so a company is never checked against itself.
		voucherSrcData.forEach(row->{
			// 排除掉往来单位与核算组织一致的凭证数据
			if(row.getString(_ctx.getMyEntityField())!=null && !row.getString(_ctx.getMyEntityField()).equals(row.getString(_ctx.getOpEntityField()))) {
				checkDatas.add(new CheckData(CheckData.dataTypeVoucherData, row));
			}
		});

		// 2.查询上期确认差异数据
		if (_ctx.getLastPeriod() != null) {
			// 查询上期已确认的对账汇总表中存在差异的明细数据
			QFilter qFilter = new QFilter("fperiod", "=", _ctx.getLastPeriod().p2);
			qFilter.and("scene", "=", _ctx.getSceneInfo().getPkId());
			qFilter.and("checktmpl", "=", _ctx.getCheckTmpl().getId());
			qFilter.and("checkstatus", "=", CheckStatusEnum.confirm.getCode());
			QFilter entityFilter = new QFilter(_ctx.getMyEntityField(), "=", _ctx.getEntityKey().getMycompany())
					.and(_ctx.getOpEntityField(), "=", _ctx.getEntityKey().getCompany());
			entityFilter.or(new QFilter(_ctx.getMyEntityField(), "=", _ctx.getEntityKey().getCompany())
					.and(_ctx.getOpEntityField(), "=", _ctx.getEntityKey().getMycompany()));
			qFilter.and(entityFilter);
			// Ids of last period's confirmed summaries for this scene, template and organization
			// pair, in either direction.
			List<Object> sumIds = CheckDBServiceHelper.queryPrimaryKeys(_ctx.getSceneInfo().getPkId(),
					CheckMainModelTypeEnum.CHECKSUM, Collections.singletonList(qFilter));
			if (!sumIds.isEmpty()) {
				// From those summaries only confirmed detail lines with a non-zero diff are
				// carried forward into this period's matching.
				QFilter qfilterDetatil = new QFilter("diff",
						"!=", 0);
				qfilterDetatil.and("checkstatus",
						"=", CheckStatusEnum.confirm.getCode());

				CheckBizModelQueryParam modelQueryParam = new CheckBizModelQueryParam(_ctx.getSceneInfo().getPkId(),
						CheckMainModelTypeEnum.CHECKDETAIL);
				modelQueryParam.getFilters().add(qfilterDetatil);

				// Details are read by their mainrecord link to the summary ids, and the DataSet is
				// closed by the try block after iteration.
				DataSet ds = CheckDBServiceHelper.batchQueryDetailDataSet("mainrecord", sumIds, modelQueryParam);
				try(DataSet dataSet = ds;){
					while(dataSet.hasNext()) {
						Row row = dataSet.next();
						if(row.getString(_ctx.getMyEntityField())!=null && !row.getString(_ctx.getMyEntityField()).equals(row.getString(_ctx.getOpEntityField()))) {
							// Tagged as detail-report data rather than voucher data.
							// buildCheckRecordData uses this to copy the stored diff and source
							// period.
							checkDatas.add(new CheckData(CheckData.dataTypeDetailReport, CheckDBServiceHelper.persistRow(row)));
						}
					}
				}
			}
		}

	}

	/**
	 * Matches the collected rows into groups and builds check results for every group not already
	 * confirmed by hand.
	 */
	private void doCheck() {
		// 1.查询已确认的手工核对结果
		QFilter qfilter1 = new QFilter(_ctx.getMyEntityField(), "=", _ctx.getEntityKey().getMycompany())
				.and(_ctx.getOpEntityField(), "=", _ctx.getEntityKey().getCompany());
		qfilter1.or(new QFilter(_ctx.getMyEntityField(), "=", _ctx.getEntityKey().getCompany())
				.and(_ctx.getOpEntityField(), "=", _ctx.getEntityKey().getMycompany()));

		QFilter qfilter2 = new QFilter("fperiod", "=", _ctx.getCheckParam().getPeriod().p2);

		QFilter qfilter3 = new QFilter("scene", "=", _ctx.getSceneInfo().getPkId());
		qfilter3.and("checktmpl", "=", _ctx.getCheckTmpl().getId());
		// Only confirmed manual results lock a group. Automatic or unconfirmed results do not
		// block rebuilding.
		qfilter3.and("confirmtype", "=", CheckConfirmTypeEnum.manualCheck.getCode());
		qfilter3.and("checkstatus", "=", CheckStatusEnum.confirm.getCode());

		// The check dimensions are selected so genGroupKey can build, from summary rows, the same
		// key it builds from the data rows.
		Set<String> selectFields = new HashSet<>(
				Arrays.asList("id", "checkstatus", "confirmtype", _ctx.getMyEntityField(), _ctx.getOpEntityField(), "fcurrency"));
		selectFields.addAll(_ctx.getCheckTmpl().getCheckdims());

		// Three-level grouping: currency, then organization pair, then the comma-joined
		// check-dimension key.
		this.LockedSumRecordRows = CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(
				_ctx.getSceneInfo().getPkId(), CheckMainModelTypeEnum.CHECKSUM, selectFields, qfilter1, qfilter2, qfilter3))
				.parallelStream()
				.collect(Collectors.groupingBy(e -> e.getString("fcurrency"), ConcurrentHashMap::new,
						Collectors.groupingBy(this::genEntityKey, ConcurrentHashMap::new,
								Collectors.groupingBy(this::genGroupKey, ConcurrentHashMap::new, Collectors.toList()))));

		// 2.匹配待核对数据，并构造对账结果
		Map<String, Map<EntityKey, Map<String, List<CheckData>>>> rows = checkDatas.parallelStream().collect(Collectors.groupingBy(CheckData::getCurrency,
				ConcurrentHashMap::new,
				Collectors.groupingBy(d->genEntityKey(d.getRow()), ConcurrentHashMap::new,
						Collectors.groupingBy(d->genGroupKey(d.getRow()), ConcurrentHashMap::new, Collectors.toList()))));

		// Each currency, pair and group combination gets at most one pair. A null from
		// buildCheckRecordData means nothing remained to check.
		rows.forEach((currency, entityMap) -> entityMap.forEach((entityKey, groupMap) -> groupMap.forEach((groupKey, list) -> {
			// 存在一致的已确认手工核对结果，则排除掉该分组
			if (!isLocked(currency, entityKey, groupKey)) {// 当分组已存在对账结果时,忽略该分组
				Pair<DynamicObject, List<DynamicObject>> checkRecordPair = buildCheckRecordData(currency, entityKey, groupKey, list);
				if (checkRecordPair != null) {
					checkRecordPairs.add(checkRecordPair);
				}
			}
		})));
	}

	/**
	 * Returns true only when the currency, the organization pair and the group key are all present
	 * in the locked-summary index.
	 */
	private boolean isLocked(String currency, EntityKey entityKey, String groupKey) {
		if (LockedSumRecordRows.containsKey(currency)) {
			Map<EntityKey, Map<String, List<Row>>> entityMap = LockedSumRecordRows.get(currency);
			if (entityMap.containsKey(entityKey)) {
				Map<String, List<Row>> groupMap = entityMap.get(entityKey);
				if (groupMap.containsKey(groupKey)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs after every pair has been built and before afterCheck numbers and inserts them.
	 */
	private void doDiff() {
		checkRecordPairs.forEach(pair -> {
			CheckDiffProcessHelper.doAutoDiff(pair, _ctx);
		});

	}

	private void afterCheck() {
		// Bill numbers are assigned before the transaction. Each summary holds a single-space
		// placeholder until then.
		if (!checkRecordPairs.isEmpty()) {
			// 生成单据编号
			CheckCommonServiceHelper.batchSetNumbers("epml_checktmpl", "billno",
					checkRecordPairs.stream().map(p -> (DynamicObject) p.p1).collect(Collectors.toList()));
		}

		// Deletion of old results and insertion of new ones run in one transaction, so a failure
		// leaves the previous results in place.
		PlatUtil.executeWithTX(t->{
			QFilter qfilter1 = new QFilter(_ctx.getMyEntityField(), "=", _ctx.getEntityKey().getMycompany())
					.and(_ctx.getOpEntityField(), "=", _ctx.getEntityKey().getCompany());
			qfilter1.or(new QFilter(_ctx.getMyEntityField(), "=", _ctx.getEntityKey().getCompany())
					.and(_ctx.getOpEntityField(), "=", _ctx.getEntityKey().getMycompany()));

			QFilter qfilter2 = new QFilter("fperiod", "=", _ctx.getCheckParam().getPeriod().p2);

			QFilter qfilter3 = new QFilter("scene", "=", _ctx.getSceneInfo().getPkId());
			qfilter3.and("checktmpl", "=", _ctx.getCheckTmpl().getId());
			// Only results whose confirm type is not manual are removed, whatever their status.
			// Manual ones survive, and their groups were skipped in doCheck.
			qfilter3.and("confirmtype", "!=", CheckConfirmTypeEnum.manualCheck.getCode());

			Set<Long> sumIds = CheckDBServiceHelper
					.query(CheckRecordHelper.getCheckBizModelQueryParam(_ctx.getSceneInfo().getPkId(),
							CheckMainModelTypeEnum.CHECKSUM, Sets.newHashSet("id"), qfilter1, qfilter2, qfilter3))
					.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

			if (!sumIds.isEmpty()) {
				// 清理已生成的非手工核对的对账数据
				CheckDBServiceHelper.batchConsumeInByMaxSize(sumIds, 20000, childIds -> {

					CheckDBServiceHelper.delete(new CheckBizModelMultParam(_ctx.getSceneInfo().getPkId(),
							CheckMainModelTypeEnum.CHECKSUM), Collections.singletonList(new EPDMFilter("id", "in", childIds)));

					CheckDBServiceHelper.delete(new CheckBizModelMultParam(_ctx.getSceneInfo().getPkId(),
							CheckMainModelTypeEnum.CHECKDETAIL),
							Collections.singletonList(new EPDMFilter("mainrecord", "in", childIds)));
				});
			}

			// Summaries are inserted first, then all details of all pairs flattened into one list.
			if (!checkRecordPairs.isEmpty()) {
				// 插入对账差异数据
				CheckDBServiceHelper.insert(
						new CheckBizModelMultParam(_ctx.getSceneInfo().getPkId(),
								CheckMainModelTypeEnum.CHECKSUM),
						checkRecordPairs.stream().map(p -> (DynamicObject) p.p1).collect(Collectors.toList()));

				CheckDBServiceHelper.insert(
						new CheckBizModelMultParam(_ctx.getSceneInfo().getPkId(),
								CheckMainModelTypeEnum.CHECKDETAIL),
						checkRecordPairs.stream().flatMap(p -> p.p2.stream()).collect(Collectors.toList()));
			}
		});

	}

	/**
	 * 生成对账汇总表的分组键
	 */
	private String genGroupKey(Row dynamicObject) {
		// Joins the values of the template's check dimensions in template order. Dimensions [a, b]
		// with values "1001" and "X" give "1001,X"; a null value appears as "null".
		List<String> result = new LinkedList<>();
		_ctx.getCheckTmpl().getCheckdims().forEach(field -> result.add(dynamicObject.getString(field)));
		return String.join(",", result);
	}

	/**
	 * 生成对账组织关系
	 */
	private EntityKey genEntityKey(Row e) {
		// Keys the own and counterpart organizations using the template's field names.
		return EntityKey.genKey(e.getString(_ctx.getCheckTmpl().getMyEntityField()), e.getString(_ctx.getCheckTmpl().getOpEntityField()));
	}

	/**
	 * 包装对账结果
	 */
	private Pair<DynamicObject, List<DynamicObject>> buildCheckRecordData(String currency, EntityKey entityKey,
			String groupKey, List<CheckData> rows) {

		// One user id and one timestamp are shared by the summary and all its details.
		long userId = RequestContext.get().getCurrUserId();
		Date now = TimeServiceHelper.now();

		DynamicObject sum = BusinessDataServiceHelper.newDynamicObject(_ctx.getSceneRoute().getCheckSumReportFormRouteBean().getFormNum());
		sum.set("id", GlobalIdUtil.genGlobalLongId());
		sum.set("checkmodifier", userId);
		sum.set("checkmodifytime", now);

		// Group signature written to the summary and to every detail.
		String gkSign = CheckRecordHelper.genGroupKey(currency, entityKey, groupKey, _ctx);
		String myEntity = (String) entityKey.getOrderEntity().p1;
		String opEntity = (String) entityKey.getOrderEntity().p2;
		List<DynamicObject> details = new ArrayList<>(8);

		// Sequence numbers run from 1 across all rows and amount fields of the group, not per row.
		int seq = 1;
		for (CheckData r : rows) {
			Row e = r.getRow();
			// Rows with no matching template entry contribute no details.
			CheckTmpl.Entry tmplEntry = CheckTmplHelper.getTmplEntryByDyn(_ctx.getCheckTmpl(), e);
			if (tmplEntry != null) {
				// One detail is created per amount field. A write-off entry that checks the
				// summary amount yields two details for one row: one for debit and one for credit.
				List<String> lineFields = getLineAmountFields(_ctx.getCheckTmpl(), tmplEntry);

				for (String fieldName : lineFields) {

					DynamicObject detail = BusinessDataServiceHelper
							.newDynamicObject(_ctx.getSceneRoute().getCheckDetailReportFormRouteBean().getFormNum());
					detail.set("id", GlobalIdUtil.genGlobalLongId());
					detail.set("dseq", seq++);
					detail.set("mainrecord", sum); // 反向引用
					detail.set("sourceid", 0L);

					// Each detail carries only its own amount field, which checkDetailData tests
					// later.
					detail.set(fieldName, e.getBigDecimal(fieldName));

					detail.set("checkstatus", CheckStatusEnum.unConfirm.getCode());
					detail.set("checktmpl", _ctx.getCheckTmpl().getId()); // 反向引用
					detail.set("confirmtype", CheckConfirmTypeEnum.unCheck.getCode());
					detail.set("checkmodifier", userId);
					detail.set("checkmodifytime", now);

					// 处理当前差异字段
					if (!r.isVourch()) {
						detail.set("diff", e.get("diff"));
					}
					// 4.保留字段按照核对方案即主单的映射关系处理
					_ctx.getSceneInfo().getVoucherModel().getHeadFieldMap().forEach((k, fieldEntry) -> {
						if (BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField().equals(fieldEntry.getField())) {
							detail.set(fieldEntry.getField(), _ctx.getCheckParam().getPeriod().p2);
						}else {
							detail.set(fieldEntry.getField(), e.get(fieldEntry.getField()));
						}
					});
					// The summary, credit and debit amounts are skipped here, so the single amount
					// set above is not overwritten.
					_ctx.getSceneInfo().getVoucherModel().getLineFieldMap().forEach((k, fieldEntry) -> {
						if (!BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField().equals(fieldEntry.getField()) // 核对在分录模版已映射，不处理其他的
								&& !BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField().equals(fieldEntry.getField())
								&& !BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField().equals(fieldEntry.getField())) {
							detail.set(fieldEntry.getField(), e.get(fieldEntry.getField()));
						}
					});
					// Every mapped field except fid is copied from the source row.
					_ctx.getSceneInfo().getVoucherModel().getItFieldMap().forEach((k, fieldEntry) -> {
						if (!"fid".equals(fieldEntry.getField())) {
							detail.set(fieldEntry.getField(), e.get(fieldEntry.getField()));
						}
					});
					// System fields are filled from the context: scene, source period (the current
					// period for vouchers, the row's value otherwise), group signature and the
					// joined dimension list.
					_ctx.getSceneInfo().getBalanceModel().getItFieldMap().forEach((k, fieldEntry) -> {
						if (BaseDataFieldEnum.SYSTEM_FIELD_FSCENE.getField().equals(fieldEntry.getField())) {
							detail.set(fieldEntry.getField(), _ctx.getSceneInfo().getPkId());
						} else if(BaseDataFieldEnum.SYSTEM_FIELD_FSRCPERIOD.getField().equals(fieldEntry.getField())) {
							// 来源期间字段：凭证数据取对账方案期间，其他数据取原值
							if(r.isVourch()) {
								detail.set(fieldEntry.getField(), _ctx.getCheckParam().getPeriod().p2);// 对账方案期间
							}else {
								detail.set(fieldEntry.getField(), e.get(fieldEntry.getField()));
							}
						} else if (BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField().equals(fieldEntry.getField())) {
							detail.set(fieldEntry.getField(), gkSign);
						} else if (BaseDataFieldEnum.SYSTEM_FIELD_FGROUPDIM.getField().equals(fieldEntry.getField())) {
							detail.set(fieldEntry.getField(), String.join(",", _ctx.getCheckTmpl().getCheckdims()));
						}
					});

					// Details whose checked amount is zero are dropped.
					if (checkDetailData(detail)) {
						details.add(detail);
					}
				}
			}
		}
		// 存在执行核对动作的分录,才生成核对结果。
		if (!details.isEmpty()) {

			// The summary gets the current period, the currency and the ordered organization pair
			// of the group.
			sum.set(BaseDataFieldEnum.VOUCHER_FIELD_FPERIOD.getField(), _ctx.getCheckParam().getPeriod().p2);
			sum.set(BaseDataFieldEnum.VOUCHER_FIELD_FCURRENCY.getField(), currency);
			sum.set(_ctx.getMyEntityField(), myEntity);
			sum.set(_ctx.getOpEntityField(), opEntity);

			// The group key is split back into dimension values. split drops trailing empty parts,
			// so "1001," gives one element, and the length check leaves the second dimension
			// unset.
			String[] splitKey = groupKey.split(",");
			for (int i = 0; i < _ctx.getCheckTmpl().getCheckdims().size(); i++) {
				String field = _ctx.getCheckTmpl().getCheckdims().get(i);
				if (splitKey.length > i) {
					sum.set(field, splitKey[i]);
				}
			}
			sum.set(BaseDataFieldEnum.SYSTEM_FIELD_FSCENE.getField(), _ctx.getSceneInfo().getPkId());
			sum.set(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(), gkSign);
			sum.set(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPDIM.getField(), String.join(",", _ctx.getCheckTmpl().getCheckdims()));

			// 单据编号先存放空内容，在保存前批量生成编号
			sum.set("billno", " ");

			// Like each detail, the summary starts unchecked and unconfirmed.
			sum.set("checktmpl", _ctx.getCheckTmpl().getId());
			// 设置核对类型
			sum.set("confirmtype", CheckConfirmTypeEnum.unCheck.getCode());
			// 设置核对状态
			sum.set("checkstatus", CheckStatusEnum.unConfirm.getCode());

			// Summary amounts are computed from the surviving details according to the template.
			CheckRecordHelper.doCalculateSumAmount(sum, details, _ctx.getCheckTmpl());

			return Pair.onePair(sum, details);
		}
		// No detail survived, so no result is produced for this group.
		return null;
	}

	/**
	 * For cash templates only the summary amount is used. Otherwise the entry's amount fields are
	 * used, with the summary amount replaced by debit and credit. The HashSet removes duplicates,
	 * but its iteration order, and so the dseq order, is not fixed.
	 */
	private List<String> getLineAmountFields(CheckTmpl checkTmpl, CheckTmpl.Entry tmplEntry) {

		Set<String> fields = new HashSet<>(16);
		if (checkTmpl.getChecktype() == CheckTmplTypeEnum.cash) {// 现金：只取发生额
			fields.add(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField());
		} else {// 核销：所有字段
			for (String field : tmplEntry.getCheckAmountFields()) {
				if (BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField().equals(field)) {
					// 凭证分录模型没有单个发生额字段：fsummary
					fields.add(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField()); // 拆成两个金额字段来处理
					fields.add(BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField());
				} else {
					fields.add(field);
				}
			}
		}
		// 重新构造金额字段
		return new ArrayList<>(fields);
	}

	/**
	 * 考虑到核销和现金的取值不同,因此把有效数据的判断下沉到此处.
	 */
	private boolean checkDetailData(DynamicObject detail) {

		// Reads all three amounts. Which one decides depends on the template type, matching the
		// fields chosen by getLineAmountFields.
		BigDecimal debit = detail.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField());
		BigDecimal credit = detail.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField());
		BigDecimal rowAmount = detail.getBigDecimal(BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField());
		if (_ctx.getCheckTmpl().getChecktype() == CheckTmplTypeEnum.cash) {
			// 现金时只会设置发生额, 为0的数据剔除
			return rowAmount.compareTo(BigDecimal.ZERO) != 0;
		} else {
			// A write-off detail is kept if either side is non-zero. For example, debit 0 and
			// credit 150 is kept, while both 0 is dropped.
			return debit.compareTo(BigDecimal.ZERO) != 0 || credit.compareTo(BigDecimal.ZERO) != 0;
		}
	}
}
