/*
 * Integrates source rows into a table target. It maps each row's dimensions into "_t" keys, using
 * mapped values, wildcard pass-through and default expressions. Rows matched in the same run can
 * then be summed. The sum query groups the matched, message-free rows by the scheme's group-by
 * fields. Each group's fidnew values are collected, and each group gets an UPDATE that sets
 * ftraceid to the group's largest fidnew and writes the totals into the "_sum" columns. The save
 * query then reads only rows where fidnew equals ftraceid, taking "_sum" values for aggregated
 * fields and "_t" values for the rest, so each group yields a single row.
 */
package kd.epm.epdm.business.di.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DICompare;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.DIMappedRow;
import kd.epm.epdm.business.di.ctx.DIMappedRowSrc;
import kd.epm.epdm.business.di.ctx.DIMappedRowTar;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.output.DIIOutput;
import kd.epm.epdm.business.di.output.DITableOutput;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

/**
 * 表的整合服务(需要区分维度 聚合维度 其他)
 *
 */
public class DITableIntegrationService extends AbstractDIIntegrateService {

	public DITableIntegrationService(DIIIntegrateContext ctx) {
		super(ctx);
	}

	/**
	 * 目标表维度的顺序可以是被乱的 即_ctx.getAllTarDim()  顺序与实际模型维度顺序可以是不一样的
	 */
	@Override
	protected List<String> getAllDimSpeOrder() {
		// A copy, so callers may reorder it without touching the context's target-dimension set.
		return new ArrayList<>(_ctx.getAllTarDim());
	}

	@Override
	protected List<Map<String, Object>> matchOtherMapping(Map<String, Object> originalMap, List<String> allDims, IRow row) {
		// 先填充简单映射
		List<Map<String, Object>> targetMapList = fillSimpleMapping(originalMap, allDims, row);
		// Order matters: simple mappings fill first, defaults only fill dimensions still missing,
		// and the match result is computed last on the finished map.
		for (Map<String, Object> targetMap : targetMapList) {
			// 特殊映射的默认值兜底
			fillDefault(targetMap, allDims);
			// 填充匹配结果
			fillMatchResult(targetMap, allDims);
		}
		return targetMapList;
	}

	/**
	 * 默认值兜底
	 *
	 * @param targetMap
	 * @param allDims
	 */
	@Override
	protected void fillDefault(Map<String, Object> targetMap, List<String> allDims) {
		for (String dim : allDims) {
			// Map keys are the lower-case dimension plus "_t" with no "f" prefix. For example,
			// "Org" gives "org_t".
			String dimLowerTar =  dim.toLowerCase() + "_t";
			if (targetMap.containsKey(dimLowerTar)) {
				continue;
			}
			// 没有映射上, 配置默认值
			if (ObjectUtils.isEmpty(_ctx.getDefMapping().get(dim))) {
				targetMap.put("matchingstatus", false);
			}else {
				// Only the first configured default value is used.
				String tarMem = _ctx.getDefMapping().get(dim).get(0);
				targetMap.put(dimLowerTar, transFunction(tarMem));
			}
		}
	}

	/**
	 * Turns a default-value expression into a typed value. ID and time placeholders produce a
	 * fresh value on each call, and "#{decimal(1.5)}", "#{int(3)}" and "#{long(7)}" give
	 * BigDecimal 1.5, Integer 3 and Long 7. Any other text is returned as is. A non-numeric body
	 * inside a number expression throws NumberFormatException.
	 */
	private Object transFunction(String tarMem) {
		// The UUID placeholder also yields a generated long, not a UUID string.
		if ("#{new_int_id()}".equals(tarMem) || "#{new_uuid()}".equals(tarMem)) {
			long l = ID.genLongId();
			return l;
		}

		if ("#{new_string_id()}".equals(tarMem)) {
			return ID.genStringId();
		}

		if ("#{now}".equals(tarMem) || "#{today}".equals(tarMem)) {
			return new Date();
		}

		// 默认值支持表达式
		// decimal()
		if (tarMem.startsWith("#{decimal(")){
			String result = tarMem.replace("#{decimal(", "")
					.replace(")}", "");
			return new BigDecimal(result);
		}

		if (tarMem.startsWith("#{int(")){
			String result = tarMem.replace("#{int(", "")
					.replace(")}", "");
			return Integer.parseInt(result);
		}

		if (tarMem.startsWith("#{long(")){
			String result = tarMem.replace("#{long(", "")
					.replace(")}", "");
			return Long.parseLong(result);
		}
		return tarMem;
	}

	@Override
	protected boolean matchRow(IRow r, DIMappedRow mappedRow, Map<String, Object> targetMap) {
		// Both stay unset if no source cell in the mapping row is a wildcard.
		String starTar = ""; // 装载的是单个源*  有可能为空
		Object srcValue = null; // 源*实际表中的值 映射时使用
		for (DIMappedRowSrc src : mappedRow.getSrcMappedRow()) {
			Object valueObj = r.get(src.getKey());
			String v = D.s(valueObj);
			// An empty source cell is treated as "*", so it can only meet a wildcard mapping cell.
			if (StringUtils.isEmpty(v)) {
				v = "*";
			}

			//单条映射数据左右都不为*
			if (!"*".equals(src.getValue().get(0)) && !"*".equals(v)) {
				// 源值比较
				if (!DICompare.isMatch(src, v)) {
					return false;
				}
				continue;
			}

			// 目标值有值,  对应数据实际值为空 不匹配
			if (!"*".equals(src.getValue().get(0)) && "*".equals(v)) {
				return false;
			}

			// 源值为*, 要么为* 要么为实际值
			starTar = "*".equals(v) ? "" : v;
			srcValue = valueObj;
		}

		Long mappingId = 0L;
		Long mappingDimId = 0L;
		for (DIMappedRowTar tar : mappedRow.getTarMappedRow()) {
			String dimNum = tar.getKey();
			String tarLowerNum = dimNum.toLowerCase() + "_t";
			// 如果维度已经有值, 不覆盖
			if (targetMap.get(tarLowerNum) != null) {
				continue;
			}

			// 中间表
			mappingId = mappedRow.getId();
			mappingDimId = mappedRow.getDimId();

			// 目标映射值
			String value = tar.getValue();

			// 源整行*, 目标取源*的值(否则必填)
			if ("*".equals(value)) {
				// A "*" target needs a non-empty wildcard source value. Without one the row fails,
				// and a mandatory dimension also gets a message.
				if (starTar == null || starTar.isEmpty()) {
					// 如果维度必填 添加错误信息
					if (isMustInput(dimNum)) {
						String msg = (String) targetMap.getOrDefault("msg", "");
						msg += String.format(ResManager.loadKDString("必录值“%1$s”为空。", "EPDMDIIntegrationService_14", "epm-epml-business", new Object[]{}), dimNum);
						// Messages accumulate across dimensions and are cut to 2000 characters to
						// fit fmsg.
						targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
					}
					// 对应值无映射, false
					return false;
				}
				// The raw source object is stored, not its string form, so the source type is
				// kept.
				targetMap.put(tarLowerNum, srcValue);
			} else {
				// 忽略IGNORE
				if ("IGNORE".equalsIgnoreCase(value)) {
					String msg = (String) targetMap.getOrDefault("msg", "");
					msg += String.format(ResManager.loadKDString("目标“%s维度”成员为IGNORE。", "EPDMDIIntegrationService_13", "epm-epml-business", new Object[]{}), dimNum);
					targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
				}
				// IGNORE值也可用
				targetMap.put(tarLowerNum, value);
			}

			// 科目维度
			if (acctDimen.contains(dimNum)) {
				targetMap.put("isNegate", mappedRow.isNegate());
				targetMap.put("weight", mappedRow.getWeight());
			}
		}

		// 映射ID加到映射表数据中
		if (mappingId != 0) {
			@SuppressWarnings("unchecked")
			Set<String> mid = (Set<String>) targetMap.getOrDefault("mappingid", new HashSet<>());
			// Entries take the form "mappingId-dimId", and the set removes duplicates when the
			// same mapping row matches again.
			mid.add(mappingId + "-" + mappingDimId);
			targetMap.put("mappingid", mid);
		}
		return true;
	}

	@Override
	protected DIIOutput getOutput() {
		return new DITableOutput(_ctx);
	}

	@Override
	protected void handleSums() {
		//没有聚合字段值 不能做聚合计算 O(∩_∩)O~
		if (!CollectionUtils.isNotEmpty(getAggrFieldList())) {
			return;
		}
		super.handleSums();
	}

	//金额数据
	private List<String> getAggrFieldList() {
		return DIIntegrationUtil.getSchemeParamValueList(schemeDyn, DIContextParam.AGGR_FIELD_LIST);
	}
	//分层级用户输入的
	private List<String> getGroupByFieldList() {
		return DIIntegrationUtil.getSchemeParamValueList(schemeDyn, DIContextParam.GROUP_FIELD_LIST);
	}

	@Override
	protected BizTableRequest buildSumSql(String convertTable) {
		BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);

		List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
		//maxfid 获取分组号的最大值 作为组号
		BizDataModelRequest.SelectField fidNewField = new BizDataModelRequest.SelectField("fidnew", "maxfid");
		fidNewField.setFunc("max");
		selects.add(fidNewField);
		// 获取金额字段
		List<String> aggrFieldsList = getAggrFieldList();
		for (String s : aggrFieldsList) {
			String field = "f" + s + "_t";
			field = field.toLowerCase();
			BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field, field);
			// 金额字段汇总
			selectField.setFunc("sum");
			selects.add(selectField);
		}
		StringBuilder groupSb = new StringBuilder();
		//分层级字段
		List<String> groupByFieldsList = getGroupByFieldList();
		// Group-by columns are selected as well as grouped, so their values can rebuild each
		// group's key afterwards. With org and period, the group clause becomes
		// "forg_t,fperiod_t".
		for (String s : groupByFieldsList)  {
			String field = "f" + s + "_t";
			field = field.toLowerCase();
			BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field, field);
			selects.add(selectField);
			groupSb.append(field).append(",");
		}
		// 条件为执行标志ID
		List<QFilter> filters = new ArrayList<>();
		QFilter filter = new QFilter("fexecuteid", "=", executeId);
		// Only matched rows with no message are summed, so IGNORE or missing-mandatory rows keep
		// their own values.
		QFilter filter1 = new QFilter("fmatchingstatus", "=", '1');
		//条件为 没有错误信息 的数据
		QFilter filter2 = QFilter.isNull("fmsg");
		filters.add(filter);
		filters.add(filter1);
		filters.add(filter2);
		tableRequest.setSelects(selects);
		tableRequest.setFilters(filters);
		if (groupSb.length() > 0) {
			tableRequest.setGroup(groupSb.substring(0, groupSb.length() - 1));
		}
		// 设置最大的size
		tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
		return tableRequest;
	}

	@Override
	protected void getSumDataSet(BizTableRequest sumSql, String convertTable) {

		List<String> groupByFieldList = getGroupByFieldList();
		List<String> aggrFieldsList = getAggrFieldList();
		//分层级字段_t 拼接值为key 其他字段都存在map中做后续更新操作
		Map<String,Map<String,Object>> sumDataSet = new HashMap<>(16);
		StringBuilder sb = new StringBuilder();
		// Reads the grouped sums into a map keyed by the joined group-by values. For example, org
		// "A01" and period "P1" give the key "A01P1". Once more than insertSizeOnece groups
		// collect, it assigns fidnew lists and runs updates for that batch, then clears the map.
		DataSet dataSet = DIIntegrationUtil.getDataSetByRequest(sumSql, "getSumDataSet");
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			//获取分层级字段的值
			Map<String, String> tempSumMap = new HashMap<>();
			Map<String, Object> sumMap = new HashMap<>();

			for (Field field : dataSet.getRowMeta().getFields()) {
				String fieldAlias = field.getAlias();
				//转小写
				String fieldName = field.getName().toLowerCase();
				//去掉前面的f 去掉后面的_t
				String oriFieldName = fieldName.substring(1, fieldName.length() - 2).toLowerCase();
				if ("maxfid".equalsIgnoreCase(fieldAlias)) {
					// 主键单独存储
					sumMap.put("maxfid", row.getLong(fieldAlias));
				}else if(aggrFieldsList.contains(oriFieldName)){
					//获取金额数据
					sumMap.put(fieldName, row.getBigDecimal(fieldName));
				}else if(groupByFieldList.contains(oriFieldName)){
					tempSumMap.put(oriFieldName, D.s(row.get(fieldName)));
				}
			}
			//拼接分层级字段值
			for(String dim : groupByFieldList){
				// Values are joined in group-by list order, the same order setGroupids uses, so
				// the keys line up.
				sb.append(tempSumMap.get(dim.toLowerCase()));
			}

			sumDataSet.put(sb.toString(), sumMap);
			// The builder is reused, so it must be reset before the next row.
			sb.setLength(0);

			if (sumDataSet.size() > insertSizeOnece) {
				// 构造数据查询请求
				BizTableRequest dataSql = buildDataSql(convertTable);
				// 按照分层字段 设置分组号
				setGroupids(sumDataSet, dataSql);
				// 更新聚合数据
				updateSumData(sumDataSet, convertTable);
				sumDataSet.clear();
			}
		}
		// 最后剩下的也需要
		if (!sumDataSet.isEmpty()) {
			BizTableRequest dataSql = buildDataSql(convertTable);
			setGroupids(sumDataSet, dataSql);
			updateSumData(sumDataSet, convertTable);
			sumDataSet.clear();
		}
	}

	/**
	 * 给中间表撮合后的数据赋予groupid
	 * @param dataMap
	 * @param dataSql
	 */
	@Override
	protected void setGroupids(Map<String,Map<String,Object>> dataMap, BizTableRequest dataSql){
		List<String> groupByFieldList = getGroupByFieldList();
		// Scans rows from the data query and rebuilds each row's group key the same way
		// getSumDataSet does. Each fidnew whose key is in the current batch is appended to that
		// group's "groupids" builder as "id,".
		DataSet dataSet = DIIntegrationUtil.getDataSetByRequest(dataSql, "setGroupids");
		StringBuilder sb = new StringBuilder();
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			Map<String, String> tempSumMap = new HashMap<>();
			Long idnew = 0L;
			for (Field field : dataSet.getRowMeta().getFields()) {
				if ("fidnew".equalsIgnoreCase(field.getName())) {
					// 主键单独存储
					idnew = (Long)row.get(field.getName());
				}else{
					// "forg_t" gives "org". fidnew is handled separately above because it has no
					// "_t" suffix.
					String fieldName = field.getName().substring(1, field.getName().length() - 2).toLowerCase();
					//为维度分层字段
					if(groupByFieldList.contains(fieldName)){
						tempSumMap.put(fieldName, D.s(row.get(field.getName())));
					}
				}
			}
			//维度拼接分层字段
			for(String dim : groupByFieldList){
				sb.append(tempSumMap.get(dim.toLowerCase()));
			}

			String key = sb.toString();
			sb.setLength(0);

			// Keys from other batches are skipped here and are handled when their own batch is
			// processed.
			if (dataMap.containsKey(key)) {
				Map<String,Object> keymap = dataMap.get(key);
				StringBuilder groupids = (StringBuilder)keymap.get("groupids");
				if(groupids == null){
					groupids = new StringBuilder(16);
					keymap.put("groupids", groupids);
				}
				groupids.append(idnew).append(",");
			}
		}
	}

	@Override
	protected List<Pair<String, Object[]>> buildUpdateSql(Map<String, Object> value, String convertTable) {
		List<Pair<String, Object[]>> sqlList = new ArrayList<>(16);
		// groupids and maxfid are removed so that only the aggregated "_t" totals remain in the
		// map for the SET loop below.
		StringBuilder groupidBuilder = (StringBuilder)value.remove("groupids");

		// A group with no collected fidnew values produces no statements.
		if(groupidBuilder == null || groupidBuilder.length() == 0){
			return sqlList;
		}

		// Drops the trailing comma that setGroupids adds after every id.
		String groupids = groupidBuilder.substring(0, groupidBuilder.length() - 1);
		List<String> groupidsList = getGroupidsList(groupids);

		// 最大主键
		Long maxfid = (Long) value.remove("maxfid");

		// Each string from getGroupidsList produces its own UPDATE with the same totals and
		// ftraceid.
		for(String groupid : groupidsList){

			StringBuilder sb = new StringBuilder();
			sb.append("update ").append(convertTable);
			// Pointing every row of the group at the group's largest fidnew lets the save query
			// keep only that row.
			sb.append(" set ftraceid").append(" = ").append(maxfid);
			// 更新聚合字段
			for (Map.Entry<String, Object> entry : value.entrySet()) {
				// "famount_t" becomes "famount_sum". Values are written as plain decimal strings,
				// so no exponent notation appears in the SQL.
				String newKey = entry.getKey().substring(0, entry.getKey().length() - 2) + "_sum";
				BigDecimal numberValue = D.n(entry.getValue());
				sb.append(",").append(newKey).append(" = ").append(numberValue.toPlainString());
			}
			sb.append(" where fidnew in (").append(groupid).append(");");

			sqlList.add(Pair.onePair(sb.toString(), new Object[0]));
		}
		return sqlList;
	}

	/**
	 * 所有参与整合的维度转成小写
	 * @return
	 */
	@Override
	protected Set<String> getAllTarDimLow() {
		Set<String> allTarDim = _ctx.getAllTarDim();
		// Dimensions that differ only in case collapse into one entry.
		return allTarDim.stream().map(String::toLowerCase).collect(Collectors.toSet());
	}

	/**
	 * 所有需要整合的目标维度 即allDim
	 * @return
	 */
	@Override
	protected List<String> getAllNeedTarDim() {
		return allDim;
	}

	/**
	 * 任务目标为 EMR 关联目标时才清除数据
	 */
	@Override
	protected void clearData() {
		String schemaNumber = (String) _ctx.getSchema().p2;
		DynamicObject taskObj = QueryServiceHelper.queryOne("epdm_etl_task",
				"tartype,datamodetar_id",
				new QFilter("number", "=", schemaNumber).toArray());
		// No data is cleared when no task with this scheme number exists.
		if (taskObj != null) {
			if (EPDMETLTaskHelper.isEmrRelationTarget(taskObj)) {
				super.clearData();
			}
		}
	}

	/**
	 * 目标表保存
	 * @param convertTable
	 * @param dbRoute
	 * @return
	 */
	@Override
	protected BizTableRequest buildSaveSql(String convertTable, DBRoute dbRoute) {
		BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);

		List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
		//表的所有维度
		Set<String> allTarDim = _ctx.getAllTarDim();
		List<String> aggrFieldList = getAggrFieldList();
		// Aggregated dimensions are read from their "_sum" column and all others from "_t".
		for(String str : allTarDim){
			if(aggrFieldList.contains(str)){
				String fieldSum = "f" + str + "_sum";
				String fieldTar = "f" + str + "_t";
				BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(fieldSum.toLowerCase(), fieldTar.toLowerCase());
				selects.add(selectField);
			}else{
				String field = "f" + str + "_t";
				BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field.toLowerCase(), field.toLowerCase());
				selects.add(selectField);
			}
		}
		//fidnew 作为 内码
		BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField("fidnew", "fidnew");
		selects.add(selectField);

		List<QFilter> filters = new ArrayList<>();
		QFilter filter = new QFilter("fexecuteid", "=", executeId);
		QFilter filter1 = new QFilter("fmatchingstatus", "=", '1');
		// Only rows whose ftraceid equals their own fidnew are saved, such as the largest-id row
		// of each summed group.
		QFilter filter2 = QFilter.of("fidnew = ftraceid");
		filters.add(filter);
		filters.add(filter1);
		filters.add(filter2);
		tableRequest.setSelects(selects);
		tableRequest.setFilters(filters);
		// Ordering by fidnew makes the save order repeatable.
		tableRequest.setOrderBy("fidnew");
		// 设置最大的size
		tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
		return tableRequest;
	}

	@Override
	protected IValueItem getValueItem(DataSet dataSet, Row row) {
		ValueItem valueItem = new ValueItem();

		Map<String, Object> tempSumMap = new HashMap<>(16);
		for (Field field : dataSet.getRowMeta().getFields()) {
			// Lower-casing the names lets the "f…_sum"/"f…_t" lookups below match regardless of
			// the column name case.
			tempSumMap.put(field.getName().toLowerCase(), row.get(field.getName()));
		}

		//目标表维度都有
		List<String> aggrFieldList = getAggrFieldList();
		for(String dim : allDim){
			if(aggrFieldList.contains(dim)){
				//聚合字段加_sum取值
				valueItem.setProperty(dim, tempSumMap.get(("f" + dim + "_sum").toLowerCase()));
			}else{
				//非聚合字段加_t取值
				valueItem.setProperty(dim, tempSumMap.get(("f" + dim + "_t").toLowerCase()));
			}
		}

		// 存在fidnew 做内码 而不是追溯id(fidnew = ftraceid)
		Long traceId = (Long)tempSumMap.get("fidnew");

		// Exposed as "idnew" so that the row's intermediate-table key goes with the saved values.
		valueItem.setProperty("idnew", traceId);
		return valueItem;
	}
}
