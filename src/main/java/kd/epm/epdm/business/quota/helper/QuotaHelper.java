/*
 * Backs the quota (indicator) screens: it reads and writes records of entity epdm_quota, whose
 * basic fields sit beside a JSON "detail" text, and fetches model dimensions through the app open
 * API with a per-thread cache. It also builds form parameters for the member selector and uses the
 * Druid parser to list the tables and select fields of a SQL text. getCalculateRes runs a trial
 * calculation in a fixed order. It reads the stored detail, takes the data route from an @ token
 * and strips it, and analyzes the SQL. It wraps that SQL in a grouped aggregate query with filters
 * and a 1000-row cap, picks the data source, runs the query and formats BigDecimal results.
 */
package kd.epm.epdm.business.quota.helper;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLCaseExpr;
import com.alibaba.druid.sql.ast.expr.SQLCastExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLQueryExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLValuesTableSource;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.util.JdbcConstants;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.analytics.QueryDesignerFuncHelper;
import kd.epm.epdm.business.api.AppOpenApiHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.business.quota.model.NumericFormat;
import kd.epm.epdm.business.quota.model.OlapDetail;
import kd.epm.epdm.business.quota.model.SqlAnalysisResult;
import kd.epm.epdm.business.quota.model.TableInfo;
import kd.epm.epdm.common.enums.DataQueryGroupActionDescEnum;

/**
 * @description:  sql表达式的帮助器
 */
public class QuotaHelper {
	/**
	 * Used by analyzeSql to log parse failures and by getCalculateRes to log the final SQL before
	 * running it.
	 */
	private static final Log log = LogFactory.getLog(QuotaHelper.class);

	/**
	 * The only fields are static (log and funcHtml), so each instance is stateless and a new one
	 * per call costs nothing.
	 */
	public static QuotaHelper get() {
		return new QuotaHelper();
	}

	/**
	 * 获取指标
	 * @param quotaId
	 * @return
	 */
	public DynamicObject getQuota(Long quotaId){
		// Loads the whole record by primary key, unlike getQuotaDetail and getDetail, which query
		// only the detail column.
		DynamicObject quota = BusinessDataServiceHelper.loadSingle(quotaId, "epdm_quota");
		return quota;
	}

	/**
	 * 指标主体单据字段
	 * @return
	 */
	public List<String> getBaseInfoFields(){
		// saveQuota copies exactly these ten properties from the incoming object, so a name added
		// here is also saved from the caller's object; a new list is built on each call.
		return Lists.newArrayList(
				"number"
				,"name"
				,"category"
				,"numbertype"
				,"countcycle"
				,"quotaadmin"
				,"statistical"
				,"quotatype"
				,"status"
				,"sourceapp"
				);
	}

	/**
	 * 获取指标 设计、明细信息
	 * @param quotaId
	 * @param valueType class
	 * @param <T>
	 * @return
	 */
	public <T> T getQuotaDetail(Long quotaId, Class<T> valueType){
		// An id that IDUtils treats as null returns null without touching the database.
		if(IDUtils.isNull(quotaId)){
			return null;
		}
		DynamicObject quota = QueryServiceHelper.queryOne("epdm_quota", "detail", new QFilter("id", "=", quotaId).toArray());
		// A missing record turns into an empty string, so the caller gets null both when the
		// record is absent and when its detail is empty.
		String detail = null != quota ? quota.getString("detail") : "";
		T t = null;
		if(StringUtils.isNotEmpty(detail)){
			// The detail JSON is bound to the requested class, e.g. getQuotaDetail(id,
			// OlapDetail.class).
			t = JSONUtils.parse(detail, valueType);
		}
		return t;
	}

	/**
	 * quota 是基本信息 detail 是设计、明细信息
	 * @param id
	 * @param quota
	 * @param detail
	 */
	public void saveQuota(Long id, DynamicObject quota, String detail){
		DynamicObject saveQuota;
		// The existence check picks insert or update. A new object gets the caller's id and the
		// current user as creator. An existing one is loaded, so properties outside the base list
		// keep their stored values.
		if (!QueryServiceHelper.exists("epdm_quota", id)){
			saveQuota = BusinessDataServiceHelper.newDynamicObject("epdm_quota");
			saveQuota.set("id", id);
			saveQuota.set("creator", RequestContext.get().getCurrUserId());
		}else {
			saveQuota = BusinessDataServiceHelper.loadSingle(id,"epdm_quota");
		}
		// Only the base fields are taken from quota; any other property it carries is ignored.
		for (String prop : getBaseInfoFields()) {
			saveQuota.set(prop,quota.get(prop));
		}
		// The detail string replaces the stored one as given, including null.
		saveQuota.set("detail", detail);
		SaveServiceHelper.save(new DynamicObject[] {saveQuota});
	}

	/**
	 * 获取指标编码
	 * @return
	 */
	public String createQuotaNumber() {
		String quotaNumber ="";
		ICodeRuleService service  = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
		// The number comes from the code rule of entity epdm_dscategory, evaluated against a fresh
		// empty object, not from a rule of epdm_quota.
		String entityName = "epdm_dscategory";
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
		CodeRuleInfo codeRule = service.getCodeRule(entityName,dy,null);
		// Without a configured rule no number is generated and the empty string is returned.
		if (codeRule != null){
			quotaNumber = service.getNumber(entityName,dy,null);
		}
		return quotaNumber;
	}

	public List<Map<String,Object>> getDims(OlapDetail olapDetail){
		return getDims(olapDetail.getApp(),olapDetail.getModelNumber(),olapDetail.getBizModelNumber());
	}

	/**
	 * 获取维度们
	 * @param app
	 * @param modelNumber
	 * @param bizModelNumber
	 * @return
	 */
	public List<Map<String,Object>> getDims(String app, String modelNumber, String bizModelNumber){
		// Results are cached in ThreadCache under app, model and business model joined by
		// underscores, so repeated calls in one thread reuse the first list. That list object is
		// shared, so mutating it affects later callers in the thread.
		return (List<Map<String, Object>>)ThreadCache.get("getDims_"+app+"_"+modelNumber+"_"+bizModelNumber, () -> {
			CustomApiResult<Object> dims = AppOpenApiHelper.get(app).queryDims(app, modelNumber, bizModelNumber, null);
			// A failed status, null data or an empty list all yield the immutable
			// Collections.emptyList().
			if (dims != null && dims.isStatus()) {
				if (dims.getData() != null && CollectionUtils.isNotEmpty((List<Map<String, Object>>) dims.getData())) {
					return (List<Map<String, Object>>) dims.getData();
				}
			}
			return Collections.emptyList();
		});
	}

	public Map<String, Map<String, Object>> getDimsMap(OlapDetail olapDetail) {
		// Keys are dimension numbers; on duplicate numbers the first dimension wins, and a
		// dimension without a number makes toString throw NullPointerException.
		Map<String, Map<String, Object>> dimsMap = getDims(olapDetail).stream().collect(Collectors.toMap(dim -> dim.get("number").toString(), dim -> dim, (v1, v2) -> v1));
		return dimsMap;
	}

	public Map<String, Map<String, Object>> getDimsMap(String app, String modelNumber, String bizModelNumber) {
		// Same keying as the OlapDetail overload: first entry wins on duplicate numbers.
		Map<String, Map<String, Object>> dimsMap = getDims(app, modelNumber, bizModelNumber).stream().collect(Collectors.toMap(dim -> dim.get("number").toString(), dim -> dim, (v1, v2) -> v1));
		return dimsMap;
	}

	public List<FieldInfo> getDimsFieldInfo(OlapDetail olapDetail){
		return getDimsFieldInfo(olapDetail.getApp(), olapDetail.getModelNumber(), olapDetail.getBizModelNumber());
	}

	/**
	 * 获取维度信息
	 * @param modelNumber
	 * @param bizModelNumber
	 * @return
	 */
	public List<FieldInfo> getDimsFieldInfo(String app, String modelNumber, String bizModelNumber){
		List<Map<String,Object>> dims = getDims(app, modelNumber, bizModelNumber);
		// Each dimension map is converted by buildFieldInfo into a new list; an empty dimension
		// list returns the immutable empty list instead.
		return CollectionUtils.isNotEmpty(dims) ? dims.stream().map(e -> buildFieldInfo(e)).collect(Collectors.toList()) : Collections.emptyList();
	}

	/**
	 * 维简其转换
	 * @param dim
	 * @return
	 */
	public FieldInfo buildFieldInfo(Map<String, Object> dim){
		FieldInfo fieldInfo = new FieldInfo();
		// The casts require id to be a Long and the text entries to be Strings, otherwise
		// ClassCastException; membermodel becomes the field type.
		fieldInfo.setId((Long)dim.get("id"));
		fieldInfo.setNumber( (String)dim.get("number"));
		fieldInfo.setName( (String)dim.get("name"));
		fieldInfo.setType((String) dim.get("membermodel"));
		fieldInfo.setMdDimType((String) dim.get("mdDimType"));
		return fieldInfo;
	}

	/**
	 * 将弹出框转化为页面嵌入
	 * @param params
	 * @return
	 */
	public FormShowParameter initMemberF7AdaptPage(String app, Map<String, Object> params){
		FormShowParameter showParameter = new FormShowParameter();
		// InContainer embeds the selector form inside a page container instead of opening it as a
		// dialog.
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.setFormId(getMemberF7FormId(app));
		// Custom parameters are set only when the map has entries; null or empty leaves them
		// untouched.
		if(MapUtils.isNotEmpty(params)){
			showParameter.setCustomParams(params);
		}
		return showParameter;
	}

	/**
	 * 构造appFormId
	 * @param srcAppNum 需要转换的应用标识
	 * @param formId
	 * @return
	 */
	public String buildAppFormId(String srcAppNum, String formId){
		// With no application number the form id is returned unchanged.
		if(StringUtils.isEmpty(srcAppNum)){
			return formId;
		}
		String prefix = srcAppNum;
		AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(srcAppNum);
		// RPT and CM applications map to prefix "bcm"; every other application uses its own number
		// as the prefix.
		switch (appTypeEnum){
			case RPT:
			case CM:
				prefix = "bcm";
				break;
			default:
				break;
		}
		// Only the first "epbs" is replaced, e.g. for a CM app "epbs_memberf7_adapt" becomes
		// "bcm_memberf7_adapt".
		String newFormId = formId.replaceFirst("epbs", prefix);
		return newFormId;
	}

	/**
	 * 表格展示输出维度 跳转页面动态获取
	 * @return
	 */
	public String getMemberF7FormId(String app){
		return buildAppFormId(app,"epbs_memberf7_adapt");
	}


	public SqlAnalysisResult analyzeSql(String sql, Long databaselinkId) {
		SqlAnalysisResult result = new SqlAnalysisResult();
		// Removes each @ plus the non-space run after it, e.g. "select a from t1 @route" becomes
		// "select a from t1 ", so the route token never reaches the parser.
		sql = sql.replaceAll("\\@\\S+", "");
		try {
			// MySQL is the default dialect; an id of 0 skips the link lookup entirely.
			DbType databaseType = JdbcConstants.MYSQL;
			if (databaselinkId != 0L){
				DynamicObject dblink = BusinessDataServiceHelper.loadSingle(databaselinkId, "isc_database_link");
				// Only "oracle" and "KD_ClickHouse" change the dialect; any other database type is
				// parsed as MySQL.
				String database_type = dblink.getString("database_type");
				// KD_ClickHouse
				if ("oracle".equals(database_type)){
					databaseType = DbType.oracle;
				}else if ("KD_ClickHouse".equals( database_type)){
					databaseType = DbType.clickhouse;
				}
			}
			// 创建SQL解析器
			SQLStatementParser parser = SQLParserUtils.createSQLStatementParser(sql, databaseType);
			SQLStatement stmt = parser.parseStatement();
			// Marked valid right after a successful parse; any later exception still flips it back
			// in the catch.
			result.setValid(true);
			// 检查是否为SELECT语句
			if (stmt instanceof SQLSelectStatement) {
				SQLSelectStatement selectStmt = (SQLSelectStatement) stmt;
				SQLSelectQueryBlock queryBlock = selectStmt.getSelect().getQueryBlock();
				// 提取表信息
				extractTableInfo(queryBlock, result);
				// 提取字段信息
				for (SQLSelectItem selectItem : queryBlock.getSelectList()) {
					// This is the quota model FieldInfo, a different class from the imported
					// membermap FieldInfo used by the dimension methods.
					kd.epm.epdm.business.quota.model.FieldInfo fieldInfo = extractFieldInfo(selectItem,result);
					result.getSelectFields().add(fieldInfo);
					// 将字段添加到对应的表
					if (fieldInfo.getSourceTable() != null) {
						// The key is the prefix as written in the SQL, e.g. "t" in t.amount; a
						// prefix with no registered entry is simply not linked to a table.
						String tableKey = fieldInfo.getSourceTable();
						TableInfo table = result.getTables().get(tableKey);
						// 表存在且字段信息完整时添加
						if (table != null && fieldInfo.getSourceField() != null) {
							table.addQueriedField(fieldInfo.getSourceField());
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception, from parsing or from loading the database link, marks the result
			// invalid; tables and fields gathered before the failure remain in it.
			result.setValid(false);
			log.error("analyzeSql error",e);
		}
		return result;
	}

	/**
	 * 判断内容中包含 @ 符号的数量
	 * 返回 大模型编码 大模型 id 次数
	 * @param input
	 * @return
	 */
	public static Map<String, Integer> countAtValues(String input) {
		// Counts each distinct token after @, e.g. "from t @x @x @y" gives {x=2, y=1}.
		Map<String, Integer> result = new HashMap<>();
		// The group excludes the @ itself and stops at the first whitespace character.
		Pattern pattern = Pattern.compile("@(\\S+)");
		Matcher matcher = pattern.matcher(input);
		while (matcher.find()) {
			String value = matcher.group(1);
			result.put(value, result.getOrDefault(value, 0) + 1);
		}
		return result;
	}

	/**
	 * 提取FROM后的表信息
	 */
	private static void extractTableInfo(SQLSelectQueryBlock queryBlock, SqlAnalysisResult result) {
		// A query without FROM, such as select 1, registers no table.
		SQLTableSource from = queryBlock.getFrom();
		if (from instanceof SQLJoinTableSource) {
			extractJoinTableInfo((SQLJoinTableSource) from, result);
		} else if (from != null) {
			extractSingleTableInfo(from, result);
		}
	}
	/**
	 * 提取多表关联（JOIN）的表信息
	 */
	private static void extractJoinTableInfo(SQLJoinTableSource join, SqlAnalysisResult result) {
		// 处理左侧表
		if (join.getLeft() instanceof SQLJoinTableSource) {
			// Left is handled before right at every level, so tables of nested joins are added in
			// their written order.
			extractJoinTableInfo((SQLJoinTableSource) join.getLeft(), result);
		} else {
			extractSingleTableInfo(join.getLeft(), result);
		}

		// 处理右侧表
		if (join.getRight() instanceof SQLJoinTableSource) {
			extractJoinTableInfo((SQLJoinTableSource) join.getRight(), result);
		} else {
			extractSingleTableInfo(join.getRight(), result);
		}
	}
	/**
	 * 提取单个表信息
	 */
	private static void extractSingleTableInfo(SQLTableSource tableSource, SqlAnalysisResult result) {
		if (tableSource instanceof SQLExprTableSource) {
			SQLExprTableSource exprTable = (SQLExprTableSource) tableSource;
			// The name is the expression text and keeps any schema prefix, e.g. "db.t1"; the alias
			// may be null.
			String tableName = exprTable.getExpr().toString();
			String alias = exprTable.getAlias();
			result.addTable(new TableInfo(tableName, alias));
		} else if (tableSource instanceof SQLSubqueryTableSource){
			// 处理子查询
			SQLSubqueryTableSource subqueryTable = (SQLSubqueryTableSource) tableSource;
			String alias = subqueryTable.getAlias();
			// Every subquery gets the same placeholder name, so several of them differ only by
			// alias.
			TableInfo subqueryInfo = new TableInfo("(subquery)", alias);
			result.addTable(subqueryInfo);
			// 提取子查询内的表信息（可选）
			// 提取子查询内的字段信息
			SQLSelectQueryBlock subQueryBlock = subqueryTable.getSelect().getQueryBlock();
			if (subQueryBlock != null) {
				// Tables inside the subquery go into the same result, so they also count in the
				// single-table check of extractFieldInfo.
				extractTableInfo(subQueryBlock, result);
				// 提取子查询字段信息
				if (alias != null) {
					for (SQLSelectItem item : subQueryBlock.getSelectList()) {
						String columnAlias = item.getAlias();
						if (columnAlias == null && item.getExpr() instanceof SQLIdentifierExpr) {
							columnAlias = ((SQLIdentifierExpr) item.getExpr()).getName();
						}
						if (columnAlias != null) {
							subqueryInfo.addQueriedField(columnAlias);
						}
					}
				}
			}
		} else if (tableSource instanceof SQLValuesTableSource){
			// 处理 VALUES 表
			SQLValuesTableSource valuesTable = (SQLValuesTableSource) tableSource;
			String alias = valuesTable.getAlias();
			TableInfo valuesInfo = new TableInfo("(VALUES)", alias);
			result.addTable(valuesInfo);

			// 提取 VALUES 中的列名（如果指定了列名）
			if (valuesTable.getColumns() != null) {
				// Declared column names of a VALUES list are recorded as the fields of the
				// "(VALUES)" entry.
				for (SQLExpr column : valuesTable.getColumns()) {
					valuesInfo.addQueriedField(column.toString());
				}
			}
		} else if (tableSource != null){
			// 处理其他类型的表源（如函数表、CTE等）
			String tableType = tableSource.getClass().getSimpleName();
			// Any other source is named by its class's simple name in parentheses, with its alias.
			TableInfo otherInfo = new TableInfo("(" + tableType + ")", tableSource.getAlias());
			result.addTable(otherInfo);
		}
	}
	/**
	 * 提取字段信息
	 */
	private static kd.epm.epdm.business.quota.model.FieldInfo extractFieldInfo(SQLSelectItem selectItem, SqlAnalysisResult result) {
		SQLExpr expr = selectItem.getExpr();
		String alias = selectItem.getAlias();
		// True for everything except a bare or table-prefixed column, so constants such as 1 or
		// 'a' also count as needing an alias.
		boolean requiresAlias = isFunctionOrComplexExpression(expr);
		// 初始化字段来源信息
		String sourceTable = null;
		String sourceField = null;
		// 尝试提取字段来源信息
		if (expr instanceof SQLPropertyExpr) {
			SQLPropertyExpr propExpr = (SQLPropertyExpr) expr;
			// 带有表前缀的字段（如 table.column）
			sourceTable = propExpr.getOwnerName();
			sourceField = propExpr.getName();
		} else if (expr instanceof SQLIdentifierExpr) {
			SQLIdentifierExpr idExpr = (SQLIdentifierExpr) expr;
			// 无表前缀的字段（如 column）
			sourceField = idExpr.getName();
			// 尝试从表列表中推断表
			if (result.getTables().size() == 1) {
				// 如果只有一个表，可以推断字段来自该表
				sourceTable = result.getTables().keySet().iterator().next();
			}
		}
		// The raw expression is Druid's printed form, e.g. "SUM(v1)", which getDetailItemsPair
		// later uses as a lookup key.
		return new kd.epm.epdm.business.quota.model.FieldInfo(expr.toString(), alias, requiresAlias, sourceTable, sourceField);
	}
	/**
	 * 判断是否为函数或复杂表达式
	 */
	private static boolean isFunctionOrComplexExpression(SQLExpr expr) {
		// The final clause alone already makes any non-column expression true; the listed types
		// are covered by it as well.
		return expr instanceof SQLAggregateExpr ||
				expr instanceof SQLMethodInvokeExpr ||
				expr instanceof SQLQueryExpr ||
				expr instanceof SQLCaseExpr ||
				expr instanceof SQLBinaryOpExpr ||
				expr instanceof SQLCastExpr ||
				// 添加对常量表达式的检查
				!(expr instanceof SQLIdentifierExpr) && !(expr instanceof SQLPropertyExpr);
	}

	public String getDescByFuncsEnum(String funcCode) {
		// Unknown function codes raise a localized KDBizException naming the code.
		if (!DataQueryGroupActionDescEnum.exists(funcCode)) {
			throw new KDBizException(String.format(ResManager.loadKDString("暂时不支持函数%s。",
					"QueryDesignerFuncHelper_3", "epm-epml-business"), funcCode));
		}
		DataQueryGroupActionDescEnum func = DataQueryGroupActionDescEnum.valueOf(funcCode);
		// Each ${name} in the template is replaced with the result of the enum getter "get" plus
		// the capitalized name, e.g. ${funcRemark} uses getFuncRemark, resolved through invokeBy.
		String html = funcHtml;
		List<String> vars = QueryDesignerFuncHelper.extractVariables(html);
		for (String method : vars) {
			html = html.replace("${" + method + "}", func.invokeBy("get" + D.upperFirst(method)));
		}
		return html;
	}
	/**
	 * Built once in the static block; it holds eight placeholders, and each must have a matching
	 * getter on DataQueryGroupActionDescEnum.
	 */
	private static final String funcHtml;
	static {
		funcHtml = "<p style=\"font-weight: bold;\">${func}</p>" +
				" <dev style=\"padding-left: 2em;\">${funcRemark}</dev>" +
				" <dev style=\"height:20px;\"> </dev>" +
				" <p style=\"font-weight: bold;\">${use}</p>" +
				" <dev style=\"padding-left: 2em;\">${useRemark}</dev>" +
				" <dev style=\"height:20px;\"> </dev>" +
				" <p style=\"font-weight: bold;\">${params}</p>" +
				" <dev style=\"padding-left: 2em;\">${paramsRemark}</dev>" +
				" <dev style=\"height:20px;\"> </dev>" +
				" <p style=\"font-weight: bold;\">${example}</p>" +
				" <dev style=\"padding-left: 2em;\">${exampleRemark}</dev>\n";
	}

	//获取明细
	public Map<String,Object> getDetail(Long pkId){
		// A missing record gives an empty mutable map instead of null.
		if (!existsData(pkId)) {
			return new HashMap<>(16);
		}
		DynamicObject object = QueryServiceHelper.queryOne("epdm_quota", "detail", new QFilter[]{new QFilter("id", "=", pkId)});
		String detail = object.getString("detail");
		// A null detail column also gives an empty map; otherwise the JSON is parsed by fastjson
		// into a plain Map.
		if (detail == null) {
			return new HashMap<>(16);
		}
		return JSONObject.parseObject(detail, Map.class);
	}

	//更新明细
	public void updateDetail(Long pkId, Map<String, Object> sqlDetailOld) {
		// The record must already exist; its detail is overwritten with the JSON form of the whole
		// map and saved.
		DynamicObject object = BusinessDataServiceHelper.loadSingle(pkId, "epdm_quota");
		object.set("detail", JSONObject.toJSONString(sqlDetailOld));
		SaveServiceHelper.save(new DynamicObject[]{object});
	}

	//存在数据
	public boolean existsData(Long pkId) {
		return QueryServiceHelper.exists("epdm_quota", pkId);
	}

	//获取试算结果
	//返回数据结构 p1 结果 p2 字段别名
	public Pair<List<Map<String,Object>>,Map<String,String>> getCalculateRes(Long pkId){
		// An unknown id returns an empty row list and an empty alias map without querying any data
		// source.
		if (!existsData(pkId)) {
			return Pair.onePair(new ArrayList<>(16), new HashMap<>(16));
		}

		// The detail JSON supplies databaselink, gmethod, gfield, expression, detailItems,
		// sqlfilter and numericFormat, as in the sample below.
		Map<String, Object> detail = getDetail(pkId);
		/**{
		 *      databaselink=1644125733678_2, 数据库id
		 *      gmethod=MEDIAN,
		 *      gfield=SUM(v1),
		 *      expression=select SUM(v1) as  v1,h1,h3 from  exceltable_1743310162852_0 where h3 = 'YYYYMM1' and h1 = 'OPERATION',
		 *      sqlfilter=[{filedtype=numeric, comparetype==, conditiontype=and, alias=v1, comparevalue=2.0, field=SUM(v1)}, {filedtype=text, comparetype==, conditiontype=and, alias=h1, comparevalue=OPERATION, field=h1}],
		 *      detailItems=[{oldalias=SUM(v1), field=SUM(v1), alias=SUM(v1)}, {oldalias=h1, field=h1, alias=h1}, {oldalias=h3, field=h3, alias=h3}],
		 *      numericFormat={unit=百, decimalsymbol=DECIMALPOINT, negativesymbol=BRACKETS, decimalplaces=2, suffix=元, prefix=人民币, separatorsymbol=SEPARATORTHOUSAND}
		 *      }
		 */
		//数据库id
		Long databaselink = (Long) detail.get("databaselink");
		//gmethod=MEDIAN,
		String gmethod = (String) detail.get("gmethod");
		//分组字段
		String gfield = (String) detail.get("gfield");
		//表达式
		String expression = (String) detail.get("expression");

		// Each item holds field (the raw select expression), oldalias (the column name in the
		// inner query) and alias (the display name).
		List<Map<String, Object>> detailItems = (List<Map<String, Object>>) detail.get("detailItems");
		//过滤条件
		List<Map<String, Object>> sqlfilterList = (List<Map<String, Object>>) detail.get("sqlfilter");
		//单位
		Map<String, Object> numericFormatMap = (Map<String, Object>) detail.get("numericFormat");
		//获取到要查询到模型，并去除模型信息，后续要进行解析，解析其他部分
		//使用解析后的结果来进行查询。

		//expression 分析后，查询db name 等
		Map<String, Integer> atMap = countAtValues(expression);

		// The route is read from the @ tokens before they are stripped here; analyzeSql strips
		// them again on its own copy.
		expression = expression.replaceAll("\\@\\S+", "");

		// Without any @ token the data source route defaults to "epm.epdm".
		String dbRoute = "epm.epdm";
		if (atMap.size() > 0){
			// With @ tokens present, the first key of the count map becomes the route.
			dbRoute = atMap.entrySet().stream().findFirst().get().getKey();
		}

		// Gives the table names, used later for the ClickHouse step, and the select fields that
		// become default detail items.
		SqlAnalysisResult sqlAnalysisResult = analyzeSql(expression,databaselink);
		//表sql中的表
		Set<String> tableSet = sqlAnalysisResult.getTables().keySet();
		// p1 is a default item list built from the parsed select fields; p2 maps each raw
		// expression to its alias and resolves gfield in step 1.
		Pair<List<Map<String, Object>>, Map<String, Object>> detailItemsPair = getDetailItemsPair(sqlAnalysisResult.getSelectFields());
		//如果数据中没有，则使用sql分析的结果
		if (CollectionUtils.isEmpty(detailItems)){
			// Stored detail items take precedence; the parsed ones are used only when none are
			// stored.
			detailItems = detailItemsPair.p1;
		}

		//获取这个连接id 的 数据库

		QFilter filter = new QFilter(EpdmDatamodelEnum.id.s(), "=", databaselink);
		// The link is queried again for its number and database type; the record must exist, since
		// both values are read directly.
		DynamicObject dmMain = QueryServiceHelper.queryOne("isc_database_link", "number, database_type", new QFilter[]{filter});
		String database_type = dmMain.getString("database_type");
		String dmMainNumber = dmMain.getString("number");

		// Wraps the stripped SQL into the aggregate, filter, row-cap and group-by query.
		expression = buildExpressionStep1(detailItems, sqlfilterList, expression, gmethod, gfield, detailItemsPair.p2, database_type);

		//获取db
		DynamicObject cfg = MainModelServiceHelper.getLink(dmMainNumber);
		// The data source is chosen from the link's configuration plus the route taken from the @
		// token.
		AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
		// Runs only for ClickHouse links, where it adjusts table names using the data source.
		expression = buildExpressionStep2(expression, ds, tableSet, database_type);

		log.info("expression is:" + expression);


		List<Map<String,Object>> select = DbQueryUtils.select(ds, expression, null);

		// A missing numericFormat map yields a default NumericFormat, so formatting always has an
		// object to work with.
		NumericFormat numericFormat = turnNumericFormat(numericFormatMap);

		//处理单位
		handleNumericFormat(select, numericFormat);
		//返回字段
		Map<String,String> calcFields = getCalcFields(detailItems);
		// p1 holds the formatted rows; p2 maps each oldalias to its display alias.
		return Pair.onePair(select,calcFields);
	}

	//旧数据和新元素
	protected Map<String,String> getCalcFields(List<Map<String, Object>> detailItems) {
		// Keys are oldalias and values alias; duplicate oldalias values make toMap throw
		// IllegalStateException, and a missing entry throws NullPointerException.
		return detailItems.stream().collect(Collectors.toMap(item -> item.get("oldalias").toString(), item -> item.get("alias").toString()));
	}


	/**
	 * ClickHouse 下为 ReplacingMergeTree 表追加 FINAL
	 */
	protected String buildExpressionStep2(String expression, AbsDataSource ds, Set<String> tableSet, String database_type) {
		// 替换CK最终语句
		if ("KD_ClickHouse".equals(database_type)){
			// Iterates the table names collected by analyzeSql.
			for (String table : tableSet) {
				if (DbQueryUtils.isReplacingMergeTree(ds,table)){
					// Every textual occurrence of a replacing-merge-tree table name gets the
					// suffix returned by getCKFinal(true) appended.
					expression = expression.replaceAll(table,table+ DbQueryUtils.getCKFinal(true));
				}
			}
		}
		return expression;
	}

	/**
	 * 	结果处理后缀，以及分割符
	 * @param select
	 * @param numericFormat
	 */
	protected void handleNumericFormat(List<Map<String,Object>> select,NumericFormat numericFormat){
		// One helper per format is built and reused for every cell.
		NumericHelper numericHelper = NumericHelper.get(numericFormat);
		for (Map<String, Object> map : select) {
			for (Map.Entry<String,Object> entry: map.entrySet()){
				// Only BigDecimal cells are replaced by dealUnit's output; other value types pass
				// through. Replacing the value of an existing key is not a structural change, so
				// iterating entrySet stays valid.
				if(entry.getValue() instanceof BigDecimal){
					map.put(entry.getKey(),numericHelper.dealUnit((BigDecimal) entry.getValue()));
				}
			}
		}
	}

	/**
	 *  前端表单数字格式转表单模型
	 * @param map
	 * @return
	 */
	public NumericFormat turnNumericFormat(Map<String, Object> map) {
		// Never returns null: a missing map gives a default NumericFormat.
		if (map != null) {
			NumericFormat numericFormat = new NumericFormat();
			// Each cast needs the stored JSON type, e.g. decimalplaces an Integer, else
			// ClassCastException; absent keys leave null values.
			numericFormat.setDecimalplaces((Integer) map.get("decimalplaces"));//精度
			numericFormat.setDecimalsymbol((String) map.get("decimalsymbol"));//小数点
			numericFormat.setSeparatorsymbol((String) map.get("separatorsymbol"));//分隔符
			numericFormat.setUnit((String) map.get("unit"));//单位
			numericFormat.setNegative((String) map.get("negativesymbol"));//负数表达式
			numericFormat.setPrefix((String) map.get("prefix"));//单位前缀
			numericFormat.setSuffix((String) map.get("suffix"));//单位后缀
			// The two separator flags are separate Boolean keys, read independently of
			// separatorsymbol.
			numericFormat.setSeparatorThousand((Boolean) map.get("separatorThousand"));//千分
			numericFormat.setSeparatorTenthousand((Boolean) map.get("separatorTenthousand"));//万分位
			return numericFormat;
		}
		return new NumericFormat();
	}

	/**
	 * 	给sql添加试算和分组
	 * @param detailItems
	 * @param sqlfilterList
	 * @param expression
	 * @param gmethod
	 * @param gfield
	 * @param aliasMap
	 * @return
	 */
	protected String buildExpressionStep1(List<Map<String,Object>> detailItems,List<Map<String, Object>> sqlfilterList,String expression, String gmethod, String gfield,Map<String,Object> aliasMap, String database_type){
		StringBuilder sb = new StringBuilder();
		sb.append("select\n");
		Object gfieldAs = aliasMap.get(gfield);
		// With the sample detail, gfield "SUM(v1)" maps to alias v1, so this writes "MEDIAN(v1) as
		// v1,".
		sb.append(gmethod).append("(").append(gfieldAs).append(") as ").append(gfieldAs).append(",");
		for (Map<String, Object> map : detailItems) {
			// The aggregated field is skipped here because it already appears inside the
			// aggregate; the rest are listed by oldalias, e.g. "h1,h3,".
			if (!gfield.equals(map.get("field"))){
				sb.append(map.get("oldalias")).append(",");
			}
		}
		// Drops the trailing comma; the aggregate part always adds one, so no name is cut.
		sb.setLength(sb.length() - 1);
		if (!"oracle".equals(database_type)){
			// Outside Oracle, the first lowercase "select" of the inner SQL becomes "select top
			// 1000"; Oracle is capped with ROWNUM instead.
			expression = expression.replaceFirst("select", "select top 1000");
		}
		// The inner query becomes a derived table named t_temp followed by the current millisecond
		// time.
		sb.append("\nfrom\n(").append(expression).append(" ) t_temp").append(System.currentTimeMillis()).append("\n");
		// "1=1" lets each filter start with its own and/or connector.
		sb.append("where 1=1 ");
		if ("oracle".equals(database_type)){
			sb.append(" and ROWNUM <= 1000 ");
		}
		// Filters apply to the inner query's column aliases. For example {conditiontype=and,
		// alias=h1, comparetype==, filedtype=text, comparevalue=OPERATION} adds "and h1
		// ='OPERATION' ".
		for (Map<String, Object> map : sqlfilterList) {
			String filedtype = (String) map.get("filedtype");
			String alias = (String) map.get("alias");
			String comparevalue = (String) map.get("comparevalue");
			String comparetype = (String) map.get("comparetype");
			String conditiontype = (String) map.get("conditiontype");
			//获取比较条件
			String compareCondition = getCompareCondition(comparetype, filedtype, comparevalue);
			sb.append(conditiontype).append(" ").append(alias).append(" ").append(compareCondition).append(" ");
		}
		// Group by uses the same non-aggregated oldalias list as the select part, e.g. "group by
		// h1,h3".
		sb.append("\ngroup by ");
		for (Map<String, Object> map : detailItems) {
			if (!gfield.equals(map.get("field"))){
				sb.append(map.get("oldalias")).append(",");
			}
		}
		// When nothing follows, the whole group-by clause is removed; otherwise the trailing comma
		// is deleted.
		if (sb.toString().endsWith("\ngroup by ")) {
			sb.setLength(sb.length() - "\ngroup by ".length());
		} else {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * 1.可见字段，即查询的字段数据
	 * 2.别名原长度对应 名  p1
	 * 3.字段名与别名对应 名 p2
	 * @param fieldInfos
	 * @return
	 */
	protected Pair<List<Map<String,Object>>,Map<String,Object>> getDetailItemsPair(List<kd.epm.epdm.business.quota.model.FieldInfo> fieldInfos) {
		// For "SUM(v1) as v1", field is SUM(v1) and oldalias and alias are v1. For an unaliased
		// "h1", all three are h1. Duplicate raw expressions keep the last alias in the map.
		List<Map<String,Object>> detailItems = new ArrayList<>(16);
		Map<String,Object> resmap = new HashMap<>(16);
		for (kd.epm.epdm.business.quota.model.FieldInfo fieldInfo : fieldInfos) {
			Map<String,Object> map = new HashMap<>(16);
			String rawExpression = fieldInfo.getRawExpression();
			String alias = fieldInfo.getAlias();
			map.put("field", rawExpression);
			map.put("oldalias", alias == null ? rawExpression : alias);
			map.put("alias", alias == null ? rawExpression : alias);
			detailItems.add(map);
			resmap.put(rawExpression,alias == null ? rawExpression : alias);
		}
		return new Pair<>(detailItems,resmap);
	}

	private String getCompareCondition(String comparetype, String filedtype, String comparevalue) {
		String compareCondition = "";
		// A comparison type not listed below leaves the condition empty.
		switch (comparetype) {
			case "=":
			case "<>":
			case ">":
			case ">=":
			case "<":
			case "<=":
				// Plain operators go straight before the value, e.g. ">=" with numeric 5 gives
				// ">=5", with text "x" gives ">='x'".
				compareCondition += comparetype + getComparevalueNormal(filedtype, comparevalue);
				break;
			case "STARTS_WITH":
				// Pattern operators always quote and escape the value, e.g. STARTS_WITH "AB" gives
				// "like 'AB%'".
				compareCondition += "like '" + escapeSqlValue(comparevalue) + "%'";
				break;
			case "ENDS_WITH":
				compareCondition += "like '%" + escapeSqlValue(comparevalue) + "'";
				break;
			case "NOT_STARTS_WITH":
				compareCondition += "not like '" + escapeSqlValue(comparevalue) + "%'";
				break;
			case "NOT_ENDS_WITH":
				compareCondition += "not like '%" + escapeSqlValue(comparevalue) + "'";
				break;
			case "CONTAINS":
				compareCondition += "like '%" + escapeSqlValue(comparevalue) + "%'";
				break;
			case "NOT_CONTAINS":
				compareCondition += "not like '%" + escapeSqlValue(comparevalue) + "%'";
				break;
			case "IS_NULL":
				compareCondition += "is null";
				break;
			case "IS_NOT_NULL":
				compareCondition += "is not null";
				break;
			case "in":
			case "not in":
				// Comma lists: text "a,b" gives "in('a','b')", numeric "1,2" gives "in(1,2)".
				compareCondition += comparetype + "(" + getComparevalueIn(filedtype, comparevalue) + ")";
				break;
		}
		return compareCondition;
	}

	private String getComparevalueIn(String filedtype, String comparevalue) {
		if (!("numeric".equals(filedtype))) {
			// Escaping happens before the split; items are not trimmed, so "a, b" yields 'a',' b'.
			String[] split = escapeSqlValue(comparevalue).split(",");
			comparevalue = "'" + String.join("','", split) + "'";
		}
		return comparevalue;
	}

	private String getComparevalueNormal(String filedtype, String comparevalue) {
		if (!("numeric".equals(filedtype))) {
			// Any non-numeric type is quoted as a string literal after escaping.
			comparevalue = "'" + escapeSqlValue(comparevalue) + "'";
		}
		return comparevalue;
	}

	// 字符串字面量中的单引号转义
	private String escapeSqlValue(String value) {
		// Doubles single quotes, e.g. it's becomes it''s; null stays null.
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 * Builds size blank rows of epdm_quota_trycalcentity with consecutive ids, e.g. start 20 and
	 * size 3 give ids 20, 21 and 22.
	 */
	public static DynamicObjectCollection getNullResultView(int start, int limit, int size) {
		List<DynamicObject> objects = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epdm_quota_trycalcentity");
			dy.set("id", start+i);
			objects.add(dy);
		}
		DynamicObjectCollection list;
		// With size 0 a throwaway object still supplies the row type, so the empty collection is
		// typed.
		if (objects.isEmpty()){
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epdm_quota_trycalcentity");
			list = new DynamicObjectCollection(dy.getDynamicObjectType(), dy, objects);
		}else {
			list = new DynamicObjectCollection(objects.get(0).getDynamicObjectType(), objects.get(0), objects);
		}
		return list;
	}

	/**
	 * 如果没有，默认是多维（规避old）
	 * @param olapDetail
	 * @return
	 */
	public boolean isMultiAndNotExtModel(OlapDetail olapDetail){
		// Without both a model id and a business model id the answer is true, treating the detail
		// as multidimensional.
		Long modelId = olapDetail.getModelId();
		Long bizModelId = olapDetail.getBizModelId();
		if(IDUtils.isNull(modelId) || IDUtils.isNull(bizModelId)){
			return true;
		}
		// Otherwise the cached model's business model decides.
		EpbsModelCache epbsModelCache = (EpbsModelCache) ModelCacheHelper.get(modelId);
		return epbsModelCache.getBizModelById(bizModelId).isMultiAndNotExtModel();
	}

	/**
	 * 维度+事实
	 * @param olapDetail
	 * @param isCommon
	 * @return
	 */
	public List<FieldInfo> getDimsFieldInfo(OlapDetail olapDetail, boolean isCommon) {
		List<FieldInfo> dims = getDimsFieldInfo(olapDetail);
		// The money field is appended as a MEASURE dimension only for common use and non-empty
		// dims. The non-empty check also keeps add away from the immutable empty list; non-empty
		// lists are fresh copies, so the cached dimensions are untouched.
		if(isCommon && CollectionUtils.isNotEmpty(dims)) {
			FieldInfo MEASURE = new FieldInfo();
			MEASURE.setNumber( FacTabFieldDefEnum.FIELD_MONEY.getField());
			MEASURE.setName(FacTabFieldDefEnum.FIELD_MONEY.getField());
			MEASURE.setMdDimType(MDDimTypeEnum.MEASURE.getType());
			dims.add(MEASURE);
		}
		return dims;
	}
}
