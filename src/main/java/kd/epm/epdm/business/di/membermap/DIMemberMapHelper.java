/*
 * Reads, writes and versions member-mapping definitions, which are made of three stored layers. A
 * header record (epdm_dimembermap) holds source ranges (epdm_disrcrange) arranged as a tree, and
 * each range holds grouped mapping rows (epdm_digroupmap); history rows in epdm_dimembermap_his
 * mark each saved version. Query methods turn stored rows into MemberMap and SrcRange models and
 * enrich them with field names from table data models, OLAP data sources or CM/EB business models,
 * caching those lookups per thread in ThreadCache. saveData writes the header, ranges, history
 * marker and rows inside one TXUtils.required callback, and genNewVersionMemberMap copies
 * everything under new ids before calling it. The remaining methods are form helpers for F7
 * selection, import details, target-application switching and entity metadata.
 */
package kd.epm.epdm.business.di.membermap;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.datasourse.MultiDsHelper;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.SaveDataBean;
import kd.epm.epdm.business.di.membermap.model.SrcRange;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.period.PeriodUtilNew;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.common.util.IDataModelUtils;

public class DIMemberMapHelper {

	private static final Log log = LogFactory.getLog(DIMemberMapHelper.class);

	/**
	 * Default target applications to offer; getAppTypesByValidate filters a copy, so this shared
	 * list is not altered by that call.
	 */
	public static final List<AppTypeEnum> appTypes = Lists.newArrayList(AppTypeEnum.EMR, AppTypeEnum.CM, AppTypeEnum.BGMD);

	/**
	 * Each call returns a fresh instance; the helper holds no instance state, so instances are
	 * interchangeable.
	 */
	public static DIMemberMapHelper get() {
		return new DIMemberMapHelper();
	}

	/**
	 * Memoised in the thread cache under getMemberMap_<id>, so later calls in the same thread
	 * reuse the first loaded object, including queryMemberMap and querySrcRangesDyns when the
	 * version is null.
	 */
	public DynamicObject getMemberMap(Long memberMapId) {
		return (DynamicObject) ThreadCache.get("getMemberMap_" + memberMapId, () -> {
			return BusinessDataServiceHelper.loadSingle(memberMapId, "epdm_dimembermap");
		});
	}

	/**
	 * Reads only the type code of a mapping type record.
	 */
	public String getMemberMapType(Long typeId) {
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle(typeId, "epdm_dimembermaptype");
		return dyn.getString("type");
	}

	public boolean isTypePreset(Long typeId) {
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle(typeId, "epdm_dimembermaptype");
		return dyn.getBoolean("ispreset");
	}

	/**
	 * Copies the cached header into a MemberMap. The target fields come from the entry rows in
	 * their stored order, and the business model is resolved when the target is a CM/EB model
	 * rather than a data model.
	 */
	public MemberMap queryMemberMap(Long memberMapId) {
		DynamicObject memberMapDyn = getMemberMap(memberMapId);
		MemberMap memberMap = new MemberMap();
		memberMap.setId((Long) memberMapDyn.getPkValue());
		memberMap.setNumber(memberMapDyn.getString("number"));
		memberMap.setName(memberMapDyn.getLocaleString("name"));
		memberMap.setDescription(memberMapDyn.getLocaleString("description"));
		memberMap.setVersion(memberMapDyn.getInt("version"));
		// 计算运算符 是否覆盖
		memberMap.setComputeOprt(memberMapDyn.getBoolean("computeoprt"));
		// 支持同步多个源到同一目标
		memberMap.setAllowMulti(memberMapDyn.getBoolean("allowmulti"));

		DynamicObject modelDyn = memberMapDyn.getDynamicObject("model");
		// A missing model reference is stored as 0, which IDUtils.isNull treats as absent in later
		// checks.
		long model = null != modelDyn ? (Long) modelDyn.getPkValue() : 0L;
		memberMap.setModel(model);

		String tarmodeltype = memberMapDyn.getString("tarmodeltype");
		DynamicObject tarmodel = memberMapDyn.getDynamicObject("tarmodel");
		long tarmodelId = null != tarmodel ? (Long) tarmodel.getPkValue() : 0L;
		DynamicObjectCollection fields = memberMapDyn.getDynamicObjectCollection("entryentity");
		// Null rather than an empty list when the header has no entry rows.
		List<String> tarfields = CollectionUtils.isNotEmpty(fields) ? fields.stream().map(e -> e.getString("field")).collect(Collectors.toList()) : null;

		memberMap.setTarModel(new ModelInfo(tarmodeltype, tarmodelId, tarfields));
		memberMap.getTarModel().setModelbasetype(memberMapDyn.getString("modelbasetype"));
		// A model reference with no target data model id means the target is a CM/EB model, built
		// from the model record plus the header's bizmodel. Its EB dataset number is filled in so
		// field lookups keyed by business model number work.
		if (null != modelDyn && IDUtils.isNull(tarmodelId)) {
			MDModel cmOrEbMdModel = getCmOrEbMdModel(modelDyn, memberMapDyn);
			initEbDatasetNumber(Lists.newArrayList(cmOrEbMdModel));
			memberMap.getTarModel().setMdModel(cmOrEbMdModel);
		}
		return memberMap;
	}

	public void saveData(SaveDataBean saveDataBean) {
		MemberMap memberMap = saveDataBean.getMemberMap();
		ORM orm = ORM.create();
		// The header is treated as new when no stored record has this id; callers must supply the
		// id up front because it is written explicitly below.
		boolean isAdd = !QueryServiceHelper.exists("epdm_dimembermap", memberMap.getId());
		DynamicObject memberMapDyn;
		if (isAdd) {
			memberMapDyn = orm.newDynamicObject("epdm_dimembermap");
			memberMapDyn.set("id", memberMap.getId());
			memberMapDyn.set("number", memberMap.getNumber());
			memberMapDyn.set("category", memberMap.getCategoryId());
			memberMapDyn.set("creator", RequestContext.get().getCurrUserId());
			memberMapDyn.set("modelbasetype", memberMap.getTarModel().getModelbasetype());
			// A first save must also write a history row, so the bean is flagged and
			// createNewVersion runs inside the transaction.
			saveDataBean.setNewVersion(true);
			memberMapDyn.set("enable", "1");
			if (null != memberMap.getTarModel().getMdModel()) {
				memberMapDyn.set("bizmodel", memberMap.getTarModel().getMdModel().getBusModelId());
			}
		} else {
			memberMapDyn = BusinessDataServiceHelper.loadSingle(memberMap.getId(), "epdm_dimembermap");
			// Older records with an empty enable value are switched on when they are saved again.
			if (StringUtils.isEmpty(memberMapDyn.getString("enable"))) {
				memberMapDyn.set("enable", "1");
			}
		}
		memberMapDyn.set("name", memberMap.getName());
		memberMapDyn.set("description", memberMap.getDescription());
		memberMapDyn.set("tarmodeltype", memberMap.getTarModel().getModeltype());
		memberMapDyn.set("tarmodel", memberMap.getTarModel().getModelid());
		memberMapDyn.set("tarfields", memberMap.getTarFields());
		memberMapDyn.set("version", memberMap.getVersion());
		memberMapDyn.set("model", memberMap.getModel());
		memberMapDyn.set("computeoprt", memberMap.isComputeOprt());
		memberMapDyn.set("allowmulti", memberMap.isAllowMulti());
		// Entry rows are rebuilt only when target fields are given; an empty or null list keeps
		// the stored entries. Sequence numbers restart at 0.
		List<String> fields = memberMap.getTarModel().getFields();
		if (CollectionUtils.isNotEmpty(fields)) {
			DynamicObjectCollection entryentity = memberMapDyn.getDynamicObjectCollection("entryentity");
			entryentity.clear();
			int seq = 0;
			for (String field : fields) {
				DynamicObject field_d = new DynamicObject(entryentity.getDynamicObjectType());
				field_d.set("field", field);
				field_d.set("seq", seq++);
				entryentity.add(field_d);
			}
		}

		// 维护映射规则数据
		DynamicObject saveMemberMapDyn = memberMapDyn;
		List<SrcRange> srcRanges = memberMap.getAllSrcRanges();
		// Every range is stamped with the header's version so the delete and save below address
		// the same version.
		srcRanges.stream().forEach(e -> e.setVersion(memberMap.getVersion()));
		Set<Long> newSrcRangeIds = srcRanges.stream().map(e -> e.getId()).collect(Collectors.toSet());
		// Ranges stored for this map and version that are absent from the new list. Only their
		// groupmap rows get deleted; for example stored {1,2,3} and new {2,3,4} removes the rows
		// of range 1.
		List<Long> deleteSrcRangeIds = querySrcRangesIds(memberMap.getId(), memberMap.getVersion(), null);
		deleteSrcRangeIds.removeIf(e -> newSrcRangeIds.contains(e));
		// Conversion happens before the transaction; null when there are no ranges, which skips
		// the range save.
		List<DynamicObject> saveSrcRanges = CollectionUtils.isNotEmpty(srcRanges) ? srcRanges.stream().map(e -> toSrcRangeDyn(orm, e)).collect(Collectors.toList()) : null;

		// Order inside the callback matters: orphaned rows go first, then range rows are replaced,
		// the header is saved, the history marker is written, and finally the mapping rows are
		// changed.
		TXUtils.required(tx -> {

			// 删除未保留的 映射来源范围
			deleteGroupmap(deleteSrcRangeIds);
			// Deletes every range row of this map and version, including retained ones, then
			// re-saves the full list. Range records are replaced wholesale, while retained ids
			// keep their groupmap rows.
			QFilter delSrcrangeFilter = new QFilter("membermap", QCP.equals, memberMap.getId()).and("version", QCP.equals, memberMap.getVersion());
			DeleteServiceHelper.delete("epdm_disrcrange", delSrcrangeFilter.toArray());

			if (CollectionUtils.isNotEmpty(saveSrcRanges)) {
				SaveServiceHelper.save(saveSrcRanges.toArray(new DynamicObject[0]));
			}
			// 保存memberMap
			SaveServiceHelper.save(new DynamicObject[] { saveMemberMapDyn });
			if (saveDataBean.isNewVersion()) {
				createNewVersion(memberMap.getId(), memberMap.getVersion());
			}
			// 保存数据
			saveData(saveDataBean.getSrcRangeId(), saveDataBean.getSaveDatas(), saveDataBean.getNotDeleteIds(), saveDataBean.getUpdateRowSeqs());
		});
	}

	/**
	 * A range id of 0 skips deletion, as genNewVersionMemberMap does. Otherwise every row of that
	 * range not listed in notDeleteIds is removed before the new rows are saved.
	 */
	private void saveData(long srcRangeId, List<DynamicObject> saveDatas, List<Object> notDeleteIds, Map<Integer, List<Object>> updateRowSeqs) {
		// 删除不再保留的映射数据
		if (IDUtils.isNotNull(srcRangeId)) {
			QFilter notid = new QFilter("id", QCP.not_in, notDeleteIds);
			QFilter dimmap = new QFilter("srcrange", QCP.equals, srcRangeId);
			DeleteServiceHelper.delete("epdm_digroupmap", new QFilter[] { notid, dimmap });
		}
		saveGroupmap(saveDatas);

		// 批量偏移已存在数据的序号
		if (MapUtils.isNotEmpty(updateRowSeqs)) {
			Pair<String, DBRoute> info = getTableAndDBRoute("epdm_digroupmap");
			// key：序号偏移量 v：需更新的数据id
			updateRowSeqs.forEach((k, v) -> {
				SqlBuilder sql = new SqlBuilder();
				sql.append("update " + info.p1 + " set fseq = fseq + ? where", k);
				sql.appendIn("fid", v);
				DB.execute(info.p2, sql);
			});
		}

	}

	/**
	 * Resolves the physical table alias and DB route from entity metadata, so raw SQL reaches the
	 * same storage the ORM uses.
	 */
	private Pair<String, DBRoute> getTableAndDBRoute(String entityName) {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
		String table = mainEntityType.getAlias();
		DBRoute dbRoute = DBRoute.of(mainEntityType.getDBRouteKey());
		return Pair.onePair(table, dbRoute);
	}

	/**
	 * Recomputes fseq for every row of a range as level times 10000 plus order. For example level
	 * 2 and order 35 give 20035, which keeps rows grouped by level while order stays below 10000.
	 */
	public void resetGroupmapSeq(long srcRangeId) {
		Pair<String, DBRoute> info = getTableAndDBRoute("epdm_digroupmap");
		SqlBuilder sql = new SqlBuilder();
		sql.append("update " + info.p1 + " set fseq = flevel * 10000 + forder where fsrcrangeid = ?", srcRangeId);
		DB.execute(info.p2, sql);
	}

	/**
	 * Returns an empty list for a null or zero map id. Otherwise it builds one preset range per
	 * DISrcrangePresetEnum constant, except Public for non-SIMPLE types, each with the given type
	 * and flagged as preset.
	 */
	public List<SrcRange> createPresetSrcRange(final Long memberMapId, String type) {
		if (IDUtils.isNull(memberMapId)) {
			return Collections.emptyList();
		}
		int size = DISrcrangePresetEnum.values().length;
		List<SrcRange> list = new ArrayList<>(size);
		// Ids are generated for every constant, so one id is left unused when Public is skipped.
		long[] ids = ID.genLongIds(size);
		int i = 0;

		DimMappTypeEnum mappTypeEnum = DimMappTypeEnum.getByCode(type);
		for (DISrcrangePresetEnum presetEnum : DISrcrangePresetEnum.values()) {
			// 仅简单类型包含公共节点
			if (DimMappTypeEnum.SIMPLE != mappTypeEnum && DISrcrangePresetEnum.Public == presetEnum) {
				continue;
			}
			SrcRange d = new SrcRange();
			d.setId(ids[i++]);
			d.setNumber(presetEnum.getNumber());
			d.setName((LocaleString) presetEnum.getNameObj());
			d.setMembermap(memberMapId);
			d.setIspreset(true);
			d.setLabel(presetEnum.getLabel());
			d.setType(type);
			d.setIsfolder(presetEnum.isFolder());
			d.setVersionGroup(d.getId());// 新生成的数据，版本组id 直接取自身id
			// Gives the Public preset its synthetic single-field source model; other presets are
			// unchanged.
			buildPublicSrcRangeModelInfo(d);
			list.add(d);
		}
		return list;
	}

	/**
	 * Builds a new, unsaved epdm_disrcrange object. saveData relies on its explicit id so retained
	 * ranges keep the id their groupmap rows point to.
	 */
	public DynamicObject toSrcRangeDyn(ORM orm, SrcRange srcRange) {
		DynamicObject d = orm.newDynamicObject("epdm_disrcrange");
		d.set("id", srcRange.getId());
		d.set("number", srcRange.getNumber());
		d.set("name", srcRange.getName());

		d.set("parent", srcRange.getParent());
		d.set("membermap", srcRange.getMembermap());
		d.set("label", srcRange.getLabel());
		d.set("ispreset", srcRange.getIspreset());
		d.set("srcmodeltype", srcRange.getSrcmodeltype());
		d.set("srcmodel", srcRange.getSrcmodelId());
		d.set("type", srcRange.getType());
		d.set("isfolder", srcRange.getIsfolder());
		d.set("version", srcRange.getVersion());
		d.set("versiongroup", srcRange.getVersionGroup());
		// 标识工业模型还是表内数据集 用于数据源处理
		if (null != srcRange.getSrcmodel()) {
			d.set("modelbasetype", srcRange.getSrcmodel().getModelbasetype());
			if (null != srcRange.getSrcmodel().getMdModel()) {
				d.set("bizmodel", srcRange.getSrcmodel().getMdModel().getBusModelId());
			}
		}
		d.set("model", srcRange.getModel());

		// 源值
		List<String> fields = srcRange.getSrcfield();
		// Source fields are stored twice: joined by commas and as ordered entry rows. For example
		// [a,b] gives "a,b" and rows with seq 0 and 1.
		if (CollectionUtils.isNotEmpty(fields)) {
			d.set("srcfields", String.join(",", fields));
			DynamicObjectCollection entryentity = d.getDynamicObjectCollection("entryentity");
			int seq = 0;
			for (String field : fields) {
				DynamicObject field_d = new DynamicObject(entryentity.getDynamicObjectType());
				field_d.set("field", field);
				field_d.set("seq", seq++);
				entryentity.add(field_d);
			}
		}

		// Creator is set to the current user on every conversion, so ranges re-saved by saveData
		// take the saving user.
		d.set("creator", RequestContext.get().getCurrUserId());
		return d;
	}

	public SrcRange toSrcRange(DynamicObject dyn) {
		SrcRange srcRange = new SrcRange();
		srcRange.setId(dyn.getLong("id"));
		srcRange.setNumber(dyn.getString("number"));
		srcRange.setName(dyn.getLocaleString("name"));

		Object parent = dyn.get("parent");
		// The reference may arrive as a loaded object or as a raw id depending on how the row was
		// read, so both forms are accepted.
		srcRange.setParent(parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : IDUtils.toLong(parent));

		Object membermap = dyn.get("membermap");
		srcRange.setMembermap(membermap instanceof DynamicObject ? ((DynamicObject) membermap).getLong("id") : IDUtils.toLong(membermap));

		srcRange.setLabel(dyn.getString("label"));
		srcRange.setIspreset(dyn.getBoolean("ispreset"));

		srcRange.setType(dyn.getString("type"));
		srcRange.setIsfolder(dyn.getBoolean("isfolder"));
		srcRange.setVersion(dyn.getInt("version"));
		srcRange.setVersionGroup(dyn.getLong("versiongroup"));

		DynamicObject srcmodel = dyn.getDynamicObject("srcmodel");
		// Without a source model the id is 0 and the name null.
		long modelId = null != srcmodel ? srcmodel.getLong("id") : 0;
		String modelname = null != srcmodel ? srcmodel.getString("name") : null;
		DynamicObjectCollection fields = dyn.getDynamicObjectCollection("entryentity");
		List<String> srcfields = CollectionUtils.isNotEmpty(fields) ? fields.stream().map(e -> e.getString("field")).collect(Collectors.toList()) : null;

		srcRange.setSrcmodel(new ModelInfo(dyn.getString("srcmodeltype"), modelId, srcfields));
		srcRange.getSrcmodel().setModelname(modelname);

		// 标识工业模型还是表内数据集 用于数据源处理
		srcRange.getSrcmodel().setModelbasetype(dyn.getString("modelbasetype"));

		DynamicObject modelDyn = dyn.getDynamicObject("model");
		// A model reference with no source data model id means a CM/EB source; its display name
		// then comes from the model record instead.
		if (null != modelDyn && IDUtils.isNull(modelId)) {
			MDModel cmOrEbMdModel = getCmOrEbMdModel(modelDyn, dyn);
			srcRange.getSrcmodel().setMdModel(cmOrEbMdModel);
			srcRange.getSrcmodel().setModelname(modelDyn.getString("name"));
		}

		srcRange.setModel(null != modelDyn ? (Long) modelDyn.getPkValue() : 0L);

		// The comma-joined copy is kept as stored; getSrcRangeUniqueKey reads it.
		srcRange.setSrcFields(dyn.getString("srcfields"));

		return srcRange;
	}

	/**
	 * Spans all versions of the given maps, unlike querySrcRangesIds, which is fixed to one
	 * version.
	 */
	public List<Long> queryAllSrcRangesIds(Collection<Long> memberMapIds, QFilter customFilter) {
		// 查询映射来源范围
		QFilter filter = new QFilter("membermap", QCP.in, memberMapIds);
		if (null != customFilter) {
			filter.and(customFilter);
		}

		DynamicObjectCollection list = QueryServiceHelper.query("epdm_disrcrange", "id", filter.toArray());
		return list.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
	}

	/**
	 * Shared select list; it must cover every property toSrcRange and getCmOrEbMdModel read.
	 */
	public String getSrcRangesSelects() {
		String selects = "id,number,name,parent,membermap,ispreset,label,type,isfolder,sequence,srcmodeltype,srcmodel,srcmodel.name,entryentity.field"
				+ ",version,versiongroup,modelbasetype,model,model.shownumber,model.srcappnum,model.name,bizmodel,srcfields";
		return selects;
	}

	/**
	 * A null version resolves to the header's current version through the cached getMemberMap.
	 * Results are ordered by id.
	 */
	public DynamicObject[] querySrcRangesDyns(Long memberMapId, Integer version, QFilter customFilter) {
		// 查询映射来源范围
		QFilter filter = new QFilter("membermap", QCP.equals, memberMapId);
		if (null == version) {
			// 未指定版本时取当前版本
			version = getMemberMap(memberMapId).getInt("version");
		}
		filter.and("version", QCP.equals, version);
		if (null != customFilter) {
			filter.and(customFilter);
		}
		DynamicObject[] list = BusinessDataServiceHelper.load("epdm_disrcrange", getSrcRangesSelects(), filter.toArray(), "id");
		return list;
	}

	public List<SrcRange> querySrcRanges(Long memberMapId, QFilter customFilter) {
		return querySrcRanges(memberMapId, null, customFilter);
	}

	public List<SrcRange> querySrcRanges(Long memberMapId, Integer version, QFilter customFilter) {
		return querySrcRanges(querySrcRangesDyns(memberMapId, version, customFilter));
	}

	/**
	 * Converts each row, adds the Public preset model, then fills EB dataset numbers for all
	 * ranges with MD models in one batched query.
	 */
	public List<SrcRange> querySrcRanges(DynamicObject[] list) {
		List<SrcRange> srcRanges = new ArrayList<>(list.length);
		for (DynamicObject dyn : list) {
			SrcRange srcRange = toSrcRange(dyn);
			srcRanges.add(srcRange);
			buildPublicSrcRangeModelInfo(srcRange);
		}
		initEbDatasetNumber(srcRanges.stream().filter(e -> null != e.getSrcmodel().getMdModel()).map(e -> e.getSrcmodel().getMdModel()).collect(Collectors.toList()));
		return srcRanges;
	}

	public List<Long> querySrcRangesIds(Long memberMapId, Integer version, QFilter customFilter) {
		DynamicObject[] list = querySrcRangesDyns(memberMapId, version, customFilter);
		return Arrays.stream(list).map(e -> (Long) e.getPkValue()).collect(Collectors.toList());
	}

	/**
	 * Builds a display tree under a synthetic root with id "0". Children lists are shared by
	 * reference between parentMap and their parent node, so a parent also picks up siblings added
	 * later. The parent link itself is made only when a child is processed after its parent node
	 * exists.
	 */
	public TreeNode createSrcRangeTree(List<SrcRange> srcRanges) {
		TreeNode root = new TreeNode();
		root.setId("0");
		root.setText("root");
		root.setParentid("");
		root.setIsOpened(true);
		if (CollectionUtils.isEmpty(srcRanges)) {
			return root;
		}
		LinkedHashMap<Long, List<TreeNode>> parentMap = new LinkedHashMap<>(16);
		Map<Long, TreeNode> nodeMap = new HashMap<>(srcRanges.size());

		for (SrcRange d : srcRanges) {
			Long parentId = d.getParent();
			Long id = d.getId();
			buildSrcRangeText(d);
			// Preset ranges show their localized name; others show model name and field names, as
			// in "Sales : Account,Entity".
			String text = d.getIspreset() ? d.getName().getLocaleValue() : d.getSrcmodel().getModelname() + " : " + d.getText();
			TreeNode node = new TreeNode(IDUtils.toString(parentId), IDUtils.toString(id), text);
			List<TreeNode> children = parentMap.computeIfAbsent(parentId, e -> new ArrayList<>(16));
			children.add(node);
			nodeMap.put(id, node);
			// A null or zero parent puts the node's sibling list directly under the root.
			if (IDUtils.isNull(parentId)) {
				// 根节点
				root.setChildren(children);
			} else {
				TreeNode parentNode = nodeMap.get(parentId);
				if (null != parentNode) {
					// 父节点挂载子孙节点
					parentNode.setChildren(children);
					parentNode.setIsOpened(true);
				}
			}
		}
		return root;
	}

	/**
	 * Removes groupmap rows, then ranges, then headers, then history rows; an empty or null
	 * collection does nothing.
	 */
	public void deleteMemberMap(Collection<Long> memberMapIds) {
		if (CollectionUtils.isEmpty(memberMapIds)) {
			return;
		}
		deleteSrcRangeByMemberMap(memberMapIds);
		DeleteServiceHelper.delete("epdm_dimembermap", new QFilter("id", QCP.in, memberMapIds).toArray());
		DeleteServiceHelper.delete("epdm_dimembermap_his", new QFilter("membermap", QCP.in, memberMapIds).toArray());
	}

	public void deleteSrcRangeByMemberMap(Collection<Long> memberMapIds) {
		if (CollectionUtils.isEmpty(memberMapIds)) {
			return;
		}
		// Groupmap rows are found through all range ids of the maps across every version before
		// the ranges themselves are deleted.
		deleteGroupmap(queryAllSrcRangesIds(memberMapIds, null));
		DeleteServiceHelper.delete("epdm_disrcrange", new QFilter("membermap", QCP.in, memberMapIds).toArray());
	}

	public void saveGroupmap(List<DynamicObject> saveDatas) {
		if (CollectionUtils.isNotEmpty(saveDatas)) {
			SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Same as saveGroupmap but goes through the entity-type overload and returns how many objects
	 * the save returned, or 0 for none.
	 */
	public int saveGroupmap2(List<DynamicObject> saveDatas) {
		if (CollectionUtils.isNotEmpty(saveDatas)) {
			return SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("epdm_digroupmap"), saveDatas.toArray()).length;
		}
		return 0;
	}

	public void deleteGroupmap(Collection<Long> srcRangeIds) {
		if (CollectionUtils.isNotEmpty(srcRangeIds)) {
			DeleteServiceHelper.delete("epdm_digroupmap", new QFilter("srcrange", QCP.in, srcRangeIds).toArray());
		}
	}

	/**
	 * Deletes by primary key, whereas deleteGroupmap deletes by owning range.
	 */
	public void deleteGroupmapByIds(Collection<Long> ids) {
		if (CollectionUtils.isNotEmpty(ids)) {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("epdm_digroupmap"), ids.toArray());
		}
	}

	/**
	 * Maps field number to display name; the first name wins on duplicate numbers, and the metric
	 * pseudo-field is added. Returns an empty map when no fields resolve.
	 */
	public Map<String, String> getDataModelFieldsName(String modeltype, long modelid, String modelbasetype, MDModel mdModel) {

		List<FieldInfo> fields = getDataModelFields(modeltype, modelid, modelbasetype, mdModel);
		if (CollectionUtils.isEmpty(fields)) {
			return Collections.emptyMap();
		}
		Map<String, String> fieldMap = fields.stream().collect(Collectors.toMap(e -> e.getNumber(), e -> e.getName(), (k1, k2) -> k1));
		FieldInfo metric = getMetricFieldInfo();
		fieldMap.put(metric.getNumber(), metric.getName());

		return fieldMap;
	}

	/**
	 * Pseudo-field with key $metric$ added to every field map, so the measure value can be mapped
	 * like a dimension.
	 */
	public FieldInfo getMetricFieldInfo() {
		FieldInfo fieldInfo = new FieldInfo("$metric$", ResManager.loadKDString("度量值", "DIMemberMapHelper_1", "epm-epml-business", new Object[0]));
		return fieldInfo;
	}

	/**
	 * Only a preset range whose number resolves to Public is changed. It gets a source model with
	 * empty type, id 0 and the single field srcfield, plus the field map describing it.
	 */
	public void buildPublicSrcRangeModelInfo(SrcRange srcRange) {
		DISrcrangePresetEnum presetEnum = DISrcrangePresetEnum.get(srcRange.getNumber());
		if (srcRange.getIspreset() && DISrcrangePresetEnum.Public == presetEnum) {
			FieldInfo srcfield = new FieldInfo("srcfield", ResManager.loadKDString("源", "DIMemberMapHelper_2", "epm-epml-business", new Object[0]));
			srcRange.setSrcmodel(new ModelInfo("", 0L, Lists.newArrayList(srcfield.getNumber())));
			Map<String, FieldInfo> fieldMap = new HashMap<>(1);
			fieldMap.put(srcfield.getNumber(), srcfield);
			srcRange.getSrcmodel().setFieldMap(fieldMap);
		}
	}

	/**
	 * Returns null for a zero id or for a base type that is neither Olap nor Table.
	 */
	public MDModel getMdModel(long modelid, String modelbasetype) {
		if (IDUtils.isNull(modelid)) {
			return null;
		}
		MDModel mdModel = null;
		// 标识工业模型还是表内数据集 用于数据源处理
		if (DISrcrangePresetEnum.Olap.getForm().equals(modelbasetype)) {
			mdModel = MultiDsHelper.get().getMultiDsMDModel(modelid);
		} else if (DISrcrangePresetEnum.Table.getForm().equals(modelbasetype)) {
			mdModel = DataModelServiceHelper.get().queryDataModelBizExt(modelid);
		}
		return mdModel;
	}

	/**
	 * Turns the null result of getDataModelFields into an empty list.
	 */
	public List<FieldInfo> getDataModelFieldsNotNull(String modeltype, Long modelid, String modelbasetype, MDModel epbsModel) {
		List<FieldInfo> dataModelFields = getDataModelFields(modeltype, modelid, modelbasetype, epbsModel);
		if (dataModelFields == null) {
			dataModelFields = Collections.emptyList();
		}
		return dataModelFields;
	}

	/**
	 * Memoised per thread by model type, id, base type and business model number. CM/EB models
	 * take dimensions from QuotaHelper; otherwise a Table type reads data model fields, and an
	 * Olap type reads data source fields or, for a Table base, the local data model's dimensions.
	 * Any other case yields null.
	 */
	@SuppressWarnings("unchecked")
	public List<FieldInfo> getDataModelFields(String modeltype, long modelid, String modelbasetype, MDModel epbsModel) {
		String busModelNumber = null != epbsModel ? epbsModel.getBusModelNumber() : null;

		return (List<FieldInfo>) ThreadCache.get("getDataModelFields_" + modeltype + "_" + modelid + "_" + modelbasetype + "_" + busModelNumber, () -> {
			List<FieldInfo> fields = null;
			if (null != epbsModel && epbsModel.isCmOrEb()) {
				fields = QuotaHelper.get().getDimsFieldInfo(epbsModel.getApp(), epbsModel.getShowNumber(), epbsModel.getBusModelNumber());
			} else {
				DISrcrangePresetEnum presetEnum = DISrcrangePresetEnum.getByForm(modeltype);

				if (presetEnum == DISrcrangePresetEnum.Table) {
					fields = DataModelServiceHelper.get().getDataModelFieldInfo(modelid);
				} else if (presetEnum == DISrcrangePresetEnum.Olap) {

					if (DISrcrangePresetEnum.Olap.getForm().equals(modelbasetype)) {
						fields = MultiDsHelper.get().getMultiDsFields(modelid);
					} else if (DISrcrangePresetEnum.Table.getForm().equals(modelbasetype)) {
						// 本机工业模型ID
						MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(modelid);
						if (null != mdModel) {
							DIIntegrationUtil.initModelNumber(mdModel);
							fields = QuotaHelper.get().getDimsFieldInfo(mdModel.getApp(), mdModel.getShowNumber(),
									mdModel.getBusModelNumber());
						}
					}
				}
			}
			return fields;
		});

	}

	/**
	 * Leaves the text untouched when the range has no source fields.
	 */
	public void buildSrcRangeText(SrcRange srcRange) {
		if (CollectionUtils.isEmpty(srcRange.getSrcfield())) {
			return;
		}
		Map<String, String> fieldMap = getDataModelFieldsName(srcRange.getSrcmodeltype(), srcRange.getSrcmodelId(), srcRange.getSrcmodel().getModelbasetype(),
				srcRange.getSrcmodel().getMdModel());
		srcRange.setText(buildSrcRangeText(srcRange.getSrcfield(), fieldMap));
	}

	/**
	 * Uses each field's display name and falls back to the raw number. For example [f1,f2] with
	 * {f1:Account} gives "Account,f2".
	 */
	public String buildSrcRangeText(List<String> srcfields, Map<String, String> fieldMap) {
		StringJoiner text = new StringJoiner(",");
		for (String field : srcfields) {
			String fieldName = fieldMap.get(field);
			text.add(StringUtils.isNotEmpty(fieldName) ? fieldName : field);
		}
		return text.toString();
	}

	/**
	 * Sets the field map keyed by number, with the metric pseudo-field added; nothing is set when
	 * the model is null or has no fields.
	 */
	public void buildModelInfoFields(ModelInfo modelInfo) {
		if (null == modelInfo) {
			return;
		}
		List<FieldInfo> fields = getDataModelFields(modelInfo.getModeltype(), modelInfo.getModelid(), modelInfo.getModelbasetype(), modelInfo.getMdModel());
		if (CollectionUtils.isEmpty(fields)) {
			return;
		}
		Map<String, FieldInfo> fieldMap = fields.stream().collect(Collectors.toMap(e -> e.getNumber(), e -> e, (k1, k2) -> k1));
		FieldInfo metric = getMetricFieldInfo();
		fieldMap.put(metric.getNumber(), metric);
		modelInfo.setFieldMap(fieldMap);
	}

	/**
	 * Splits a comma list and drops empty parts, so "a,,b" gives [a,b]; empty input returns null.
	 */
	public List<String> getFieldsByComboValue(String fieldValue) {
		if (StringUtils.isNotEmpty(fieldValue)) {
			List<String> srcfields = Lists.newArrayList(fieldValue.split(","));
			srcfields.removeIf(e -> StringUtils.isEmpty(e));
			return srcfields;
		}
		return null;
	}

	public List<DynamicObject> loadGroupmap(Collection<Long> srcRangeIds) {
		// Default ordering is by dseq.
		return loadGroupmap(srcRangeIds, "dseq");
	}

	public List<DynamicObject> loadGroupmap(Collection<Long> srcRangeIds, String orderBy) {
		return loadGroupmap(srcRangeIds, getSelectField(false), orderBy);
	}

	public List<DynamicObject> loadGroupmap(Collection<Long> srcRangeIds, String selectFields, String orderBy) {
		DynamicObject[] docSelf = BusinessDataServiceHelper.load("epdm_digroupmap", selectFields, new QFilter[] { new QFilter("srcrange", QCP.in, srcRangeIds) }, orderBy);
		return Arrays.stream(docSelf).collect(Collectors.toList());
	}

	public Map<Object, DynamicObject> loadGroupmapByIds(Collection<Object> ids) {
		// The entity type is taken from a fresh object, and the result is keyed by each row's id
		// value.
		DynamicObject[] docs = BusinessDataServiceHelper.load(ids.toArray(), createGroupmapDyn().getDynamicObjectType());
		Map<Object, DynamicObject> map = new HashMap<>(docs.length);
		for (DynamicObject ob : docs) {
			map.put(ob.get("id"), ob);
		}
		return map;
	}

	public boolean hasGroupmap(Collection<Long> srcRangeIds) {
		// True when at least one row belongs to any of the ranges.
		DynamicObject dyn = QueryServiceHelper.queryOne("epdm_digroupmap", "id", new QFilter[] { new QFilter("srcrange", QCP.in, srcRangeIds) });
		return null != dyn;
	}

	public Integer getGroupmapMaxSeq(Long srcRangeId) {
		final String dataSelectField = "max(dseq)";
		QFilter qf = new QFilter("srcrange", QCP.equals, srcRangeId);
		DynamicObject object = QueryServiceHelper.queryOne("epdm_digroupmap", dataSelectField, qf.toArray());
		// Reads the aggregate through the same alias text used in the select.
		return object.getInt("max(dseq)");
	}

	public DynamicObject createGroupmapDyn() {
		return BusinessDataServiceHelper.newDynamicObject("epdm_digroupmap");
	}

	/**
	 * Source entry fields are included only when isFomular is explicitly false; null or true
	 * returns id, ordering and target entry fields only.
	 */
	public static String getSelectField(Boolean isFomular) {
		List<String> fields = new ArrayList<>(30);
		fields.add("id");
		fields.add("dseq");
		fields.add("computeoprt");
		fields.add("dimmapid");

		fields.add("order");
		fields.add("level");
		fields.add("weight");
		fields.add("srcrange");
		fields.add("versiongroup");

		// 目标映射
		fields.add("isgrouptargmapentry.tarmember");
		fields.add("isgrouptargmapentry.id");
		fields.add("isgrouptargmapentry.tardimension");
		fields.add("isgrouptargmapentry.tarmembnumber");
		fields.add("isgrouptargmapentry.tarmembname");
		fields.add("isgrouptargmapentry.seq");

		if (isFomular != null && !isFomular) {
			fields.add("isgroupsrcmapentry.id");

			fields.add("isgroupsrcmapentry.srcdimension");
			fields.add("isgroupsrcmapentry.srcmembnumber");
			fields.add("isgroupsrcmapentry.srcmembname");
			fields.add("isgroupsrcmapentry.scope");
			fields.add("isgroupsrcmapentry.seq");
		}
		return fields.stream().collect(Collectors.joining(","));
	}

	public Optional<String> isReferenced(List<Object> memberMapIds) {
		String tipMsg = ResManager.loadKDString("“采集任务”引用了此成员映射，不能被删除。", "DIMemberMapHelper_3", "epm-epml-business", new Object[0]);
		// Checks references from epdm_etl_task records.
		return isReferenced(memberMapIds, tipMsg, "epdm_dimembermap", Sets.newHashSet("epdm_etl_task"));
	}

	public Optional<String> isReferenced(List<Object> ids, String tipMsg, String entitykey, Set<String> refEntitykeys) {
		// The message is formatted with the referencing name; an empty Optional means nothing
		// references the ids.
		String refName = PeriodUtilNew.isReferencedByTx(ids, entitykey, refEntitykeys);
		if (StringUtils.isNotEmpty(refName)) {
			return Optional.of(String.format(tipMsg, refName));
		}
		return Optional.empty();
	}

	/**
	 * Returns null when neither an explicit MD model nor the ModelInfo's model exists; an explicit
	 * one takes precedence.
	 */
	public Pair<String, String> getDimMemberName(ModelInfo modelInfo, String dimNumber, String memberNumber, MDModel mdModel) {
		if (null == modelInfo || (null == modelInfo.getMdModel() && null == mdModel)) {
			return null;
		}
		mdModel = null == mdModel ? modelInfo.getMdModel() : mdModel;
		Pair<String, String> memberName = getTarNumberNameByNum(mdModel.getApp(), mdModel.getModelId(), mdModel.getBusModelId(), dimNumber, memberNumber);
		return memberName;
	}

	public Map<Long, String> showSrcRangeFieldName(Collection<Long> srcRangeIds) {
		if (CollectionUtils.isEmpty(srcRangeIds)) {
			return Collections.emptyMap();
		}
		QFilter filter = new QFilter("id", QCP.in, srcRangeIds);
		// 查询映射来源范围
		DynamicObject[] dyns = BusinessDataServiceHelper.load("epdm_disrcrange", getSrcRangesSelects(), filter.toArray());

		List<SrcRange> list = querySrcRanges(dyns);

		Map<String, Map<String, String>> mapModelFields = new HashMap<>(list.size());
		Map<Long, String> mapSrcFieldName = new HashMap<>(list.size());
		for (SrcRange e : list) {
			Long id = e.getId();
			// 相同源的维度字段
			String srcmodelkey = String.join(",", e.getSrcmodelId() + "",
					null != e.getSrcmodel().getMdModel() ? e.getSrcmodel().getMdModel().getModelId() + "," + e.getSrcmodel().getMdModel().getBusModelId() : "");
			Map<String, String> fieldMap = mapModelFields.computeIfAbsent(srcmodelkey,
					key -> getDataModelFieldsName(e.getSrcmodeltype(), e.getSrcmodelId(), e.getSrcmodel().getModelbasetype(), e.getSrcmodel().getMdModel()));
			List<String> srcfields = e.getSrcfield();
			mapSrcFieldName.put(id, buildSrcRangeText(srcfields, fieldMap));
		}
		return mapSrcFieldName;
	}

	/**
	 * Opens the range selector with audit and ownership columns hidden, limited to this map's
	 * non-folder ranges and, when the model lists ranges, to those ids.
	 */
	public void openSrcRangeF7(AbstractFormPlugin plugin, String callback, MemberMap memberMap) {
		Map<String, Object> params = new HashMap<>(2);
		params.put("hideColumns", JSONUtils.toJson(Sets.newHashSet("number", "name", "creator.name",
				"membermap.number", "membermap.name", "createtime", "model.name")));

		QFilter filter = new QFilter("membermap", QCP.equals, memberMap.getId())
				.and(srcRangeFilterFolder());

		if (CollectionUtils.isNotEmpty(memberMap.getAllSrcRanges())) {
			filter.and("id", QCP.in, memberMap.getAllSrcRanges().stream().map(e -> e.getId()).collect(Collectors.toList()));
		}
		FormOpener.showF7(plugin, "epdm_disrcrange", "", "960", "580", true, callback, params, Lists.newArrayList(filter));
	}

	// 非文件夹
	public QFilter srcRangeFilterFolder() {
		QFilter filter = new QFilter("isfolder", QCP.equals, false);
		return filter;
	}

	/**
	 * Shows the import detail text in a modal form through a custom parameter.
	 */
	public void openImportDetal(IFormView formView, String detail) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epdm_dimembmapimpdetail");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("detail", detail);
		formView.showForm(showParameter);
	}

	/**
	 * 生成新版本，数据保存隶属于次版本
	 * 
	 * @param memberMapId
	 * @param version
	 */
	public void createNewVersion(Long memberMapId, Integer version) {
		// 生成一条新版本数据
		DynamicObject versionDyn = BusinessDataServiceHelper.newDynamicObject("epdm_dimembermap_his");
		versionDyn.set("membermap", memberMapId);
		versionDyn.set("version", version);
		versionDyn.set("creator", RequestContext.get().getCurrUserId());
		// Writes only the history marker; range and groupmap rows are saved by the caller.
		SaveServiceHelper.save(new DynamicObject[] { versionDyn });
	}

	/**
	 * 作为新版本，另存一份数据
	 * 
	 * @param memberMap
	 */
	public void genNewVersionMemberMap(MemberMap memberMap) {
		int newVersion = memberMap.getVersion() + 1;
		List<SrcRange> srcRanges = memberMap.getAllSrcRanges();
		Map<Long, Long> newSrcRangeIdMap = new HashMap<>(srcRanges.size());
		// Old range ids are mapped positionally to freshly generated ids, and the map is published
		// on the model for callers.
		long[] newSrcRangeIds = ID.genLongIds(srcRanges.size());
		for (int i = 0; i < srcRanges.size(); i++) {
			newSrcRangeIdMap.put(srcRanges.get(i).getId(), newSrcRangeIds[i]);
		}
		memberMap.setNewSrcRangeIdMap(newSrcRangeIdMap);
		// 源节点下所有的groupmap
		String selectFields = DIMemberMapHelper.getSelectField(false);
		// Audit fields are added so the copied rows keep their creator and modification data.
		selectFields = String.join(",", selectFields, "creator", "createtime", "modifier", "modifytime");
		List<DynamicObject> groupmapDyns = loadGroupmap(srcRanges.stream().map(e -> e.getId()).collect(Collectors.toList()), selectFields, "dseq");
		List<DynamicObject> newGroupmapDyns = new ArrayList<>(groupmapDyns.size());
		if (CollectionUtils.isNotEmpty(groupmapDyns)) {
			// 创建新的源节点，新的映射规则
			CloneUtils cloneUtil = new CloneUtils(true, true);
			cloneUtil.clone(null, null);
			for (DynamicObject g : groupmapDyns) {
				DynamicObject newG = (DynamicObject) cloneUtil.clone(g.getDataEntityType(), g);
				// 指向新的源节点ID
				newG.set("srcrange_id", newSrcRangeIdMap.get(g.getLong("srcrange_id")));
				newGroupmapDyns.add(newG);
			}
		}
		srcRanges.forEach(e -> {
			e.setId(newSrcRangeIdMap.get(e.getId()));
			// Ids and parent links are remapped together so the tree shape is kept under the new
			// ids.
			e.setParent(IDUtils.toLong(newSrcRangeIdMap.get(e.getParent())));
		});
		// Range id 0 makes saveData skip row deletion, so the old version's groupmap rows stay
		// untouched.
		SaveDataBean saveDataBean = new SaveDataBean(0L, newGroupmapDyns, null, null);
		saveDataBean.setMemberMap(memberMap);
		saveDataBean.setNewVersion(true);
		// Set after the old rows are loaded and before saving, so saveData stamps the ranges and
		// history row with the new version.
		memberMap.setVersion(newVersion);// 重新赋新版本
		saveData(saveDataBean);
	}

	public Pair<Long, Integer> getMemberMapHisByHis(Long hisId) {
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle(hisId, "epdm_dimembermap_his");
		// Returns the owning map id and the version recorded on a history row.
		return Pair.onePair(dyn.getLong("membermap.id"), dyn.getInt("version"));
	}

	public void updateHisMemberMapModelId(MemberMap memberMap) {
		// Only Olap-based targets without a model id are refreshed. Any failure is logged and not
		// rethrown, so the caller continues with the unchanged model.
		if (DISrcrangePresetEnum.Olap.getForm().equals(memberMap.getTarModel().getModelbasetype()) && IDUtils.isNull(memberMap.getModel())) {
			try {
				// 重新查询工业模型
				MDModel mdModel = MultiDsHelper.get().getMultiDsMDModel(memberMap.getTarModel().getModelid());

				DynamicObject memberMapDyn = BusinessDataServiceHelper.loadSingle(memberMap.getId(), "epdm_dimembermap", "id,model");
				memberMapDyn.set("model", mdModel.getModelId());
				memberMap.setModel(mdModel.getModelId());// 同步更新
				SaveServiceHelper.save(new DynamicObject[] { memberMapDyn });
			} catch (Exception e) {
				log.error("updateHisMemberMapModelId error", e);
			}
		}
	}

	public MDModel getCmOrEbMdModel(DynamicObject modelDyn, DynamicObject memberMapDyn) {
		// The app comes from the model's srcappnum and the business model id from the owner's
		// bizmodel; the business model number stays null until initEbDatasetNumber fills it.
		MDModel mdModel = new MDModel(modelDyn.getString("srcappnum"), (Long) modelDyn.getPkValue(), modelDyn.getString("shownumber"), memberMapDyn.getLong("bizmodel"), null);
		mdModel.setCmOrEb(true);
		return mdModel;
	}

	public Map<Long, String> queryEbDatasetNumber(Collection<Long> datasetIds) {
		if (CollectionUtils.isEmpty(datasetIds)) {
			return Collections.emptyMap();
		}
		DynamicObjectCollection list = QueryServiceHelper.query("eb_dataset", "id,number", new QFilter("id", QCP.in, datasetIds).toArray());
		// Maps dataset id to number for the found datasets only.
		return list.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("number")));
	}

	/**
	 * 初始化eb数据集编号
	 * 
	 * @param mdModels
	 */
	public void initEbDatasetNumber(Collection<MDModel> mdModels) {
		// Only EB models with a business model id are looked up, all in one query; other models
		// are left as they are.
		List<Long> datasetIds = mdModels.stream().filter(e -> isEb(e.getApp()) && IDUtils.isNotNull(e.getBusModelId())).map(e -> e.getBusModelId())
				.collect(Collectors.toList());
		Map<Long, String> datasetNumberMap = queryEbDatasetNumber(datasetIds);
		if (MapUtils.isNotEmpty(datasetNumberMap)) {
			mdModels.forEach(e -> {
				if (isEb(e.getApp()) && IDUtils.isNotNull(e.getBusModelId())) {
					e.setBusModelNumber(datasetNumberMap.get(e.getBusModelId()));
				}
			});
		}
	}

	public boolean isEb(String app) {
		return AppTypeEnum.BGMD.getAppNum().equals(app);
	}

	public boolean isBcm(String app) {
		return AppTypeEnum.CM.getAppNum().equals(app);
	}

	/**
	 * 目标体系选择变化 同步把默认的操作处理
	 * 
	 * @param app
	 */
	public Tuple<Boolean, Boolean, String> changeAppOper(String app) {
		boolean dmmodelVisible = false;
		boolean initFields = false;
		String bizmodelForm = null;
		AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(app);
		switch (appType) {
		case EMR:
			dmmodelVisible = true;
			break;
		case CM:
			bizmodelForm = "bcm_extendsmodel";
		case RPT:
			initFields = true;
			break;
		case BGMD:
			bizmodelForm = "eb_dataset";
			break;
		default:
			break;
		}
		return Tuple.create(dmmodelVisible, initFields, bizmodelForm);
	}

	/***
	 * 通用方法
	 * 
	 * @param app
	 * @param modelId
	 * @param busModelId
	 * @param dimNum
	 * @param starTar
	 * @return
	 */
	public static Pair<String, String> getTarNumberNameByNum(String app, Long modelId, Long busModelId, String dimNum, String starTar) {

		if (AppTypeEnum.EMR.getAppNum().equals(app)) {
			Map<String, Object> member = DIIntegrationUtil.getMemberBeanByNumber(modelId, busModelId, dimNum, starTar);
			String number = (String) member.get("number");
			if (number != null) {
				return Pair.onePair(number, (String) member.get("name"));
			}
		} else if (AppTypeEnum.CM.getAppNum().equals(app) || AppTypeEnum.BGMD.getAppNum().equals(app)) {
			EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(app)).findMemberByNumber(modelId, busModelId, dimNum, starTar);
			Map<String, Object> membMap = (Map<String, Object>) result.getData();
			if (membMap != null) {
				return Pair.onePair((String) membMap.get("number"), (String) membMap.get("name"));
			}
		}
		return Pair.onePair("", "");
	}

	/**
	 * 校验 eb数据集
	 * 
	 * @param app
	 * @return
	 */
	public boolean validateApp(String app) {
		// Only EB needs a check: it is valid only when the eb_dataset entity exists.
		boolean isEb = isEb(app);
		if (isEb && !IDataModelUtils.entryExists("eb_dataset")) {
			return false;
		}
		return true;
	}

	public List<AppTypeEnum> getAppTypesByValidate(List<AppTypeEnum> appTypes) {
		List<AppTypeEnum> tempappTypes = new ArrayList<>(appTypes);
		// Keeps only apps present in the cached app list that also pass validateApp.
		tempappTypes.removeIf(e -> !AppUtils.getAppNumsCache().contains(e.getAppNum()) || !validateApp(e.getAppNum()));
		return tempappTypes;
	}

	/**
	 * 实体元数据 设置 数据集
	 * 
	 * @param entityType
	 * @param key_bizmodel_basedata
	 */
	public void setBizmodelBasedata(MainEntityType entityType, String key_bizmodel_basedata) {
		String baseEntityId = "eb_dataset";
		// The property is retargeted to eb_dataset only when that entity exists, leaving the
		// metadata unchanged otherwise.
		if (IDataModelUtils.entryExists(baseEntityId)) {
			BasedataProp datasetProp = (BasedataProp) entityType.getProperty(key_bizmodel_basedata);
			datasetProp.setBaseEntityId(baseEntityId);
			datasetProp.setComplexType(EntityMetadataCache.getDataEntityType(datasetProp.getBaseEntityId()));
		}
	}

	public void setExtmodelBasedata(MainEntityType entityType, String key_bizmodel_basedata) {
		String baseEntityId = "bcm_extendsmodel";
		if (IDataModelUtils.entryExists(baseEntityId)) {
			BasedataProp datasetProp = (BasedataProp) entityType.getProperty(key_bizmodel_basedata);
			// Unlike setBizmodelBasedata, a missing property is skipped here.
			if (datasetProp != null) {
				datasetProp.setBaseEntityId(baseEntityId);
				datasetProp.setComplexType(EntityMetadataCache.getDataEntityType(datasetProp.getBaseEntityId()));
			}
		}
	}

	public void checkMemberMapRefIdExist(MemberMap memberMap, List<SrcRange> srcRanges) {
		// Throws when an Olap target has no model id.
		if (IDUtils.isNull(memberMap.getModel()) && DISrcrangePresetEnum.Olap.getForm().equals(memberMap.getTarModel().getModeltype())) {
			throw new KDBizException(ResManager.loadKDString("目标体系已不存在，请重新创建。", "DIMemberMapHelper_4", "epm-epml-business", new Object[0]));
		}
	}

	public DynamicObject getNewCategoryByDelete(Long memberMapId, String mapType) {
		DynamicObject categoryDyn = null;
		Long categoryId = 0L;
		// Uses the stored map's category when the map exists; otherwise it falls back to the
		// preset type record for mapType, and to 0 when none exists.
		DynamicObject memberMapDyn = QueryServiceHelper.queryOne("epdm_dimembermap", "id,category", 
				new QFilter("id", QCP.equals, memberMapId).toArray());
		if(null != memberMapDyn) {
			categoryId = memberMapDyn.getLong("category");
		}else {
			DynamicObject tempDyn = QueryServiceHelper.queryOne("epdm_dimembermaptype", "id", 
					new QFilter("type", QCP.equals, mapType).and("ispreset", QCP.equals, "1").toArray());
			categoryId = null != tempDyn ? tempDyn.getLong("id") : 0L;
		}
		categoryDyn= BusinessDataServiceHelper.loadSingle(categoryId, "epdm_dimembermaptype");
		return categoryDyn;
	}
	
	public Set<String> getSrcRangeUniqueKey(List<SrcRange> srcRanges){
		Set<String> uk = null;
		// Collects keys of ranges that are neither folders nor presets; returns an empty set for
		// null or empty input.
		if(CollectionUtils.isNotEmpty(srcRanges)) {
			uk = srcRanges.stream().filter(e->!e.getIsfolder() && !e.getIspreset())
			.map(e->getSrcRangeUniqueKey(e)).collect(Collectors.toSet());
		}
		return null!=uk?uk:Collections.emptySet();
	}
	
	/**
	 * Joins source model type, model id, comma field list and base type, then the MD model id and
	 * business model id, with 0 used for both when there is no MD model.
	 */
	public String getSrcRangeUniqueKey(SrcRange srcRange) {
		StringJoiner s = new StringJoiner("_");
		s.add(srcRange.getSrcmodeltype()).add(
				IDUtils.toString(srcRange.getSrcmodel().getModelid())).add(
				srcRange.getSrcFields()).add(
				srcRange.getSrcmodel().getModelbasetype());
		long modelid = null != srcRange.getSrcmodel().getMdModel() ? srcRange.getSrcmodel().getMdModel().getModelId().longValue() : 0L;
		long bizmodelid = null != srcRange.getSrcmodel().getMdModel() ? srcRange.getSrcmodel().getMdModel().getBusModelId().longValue() : 0L;
		s.add(IDUtils.toString(modelid));
		s.add(IDUtils.toString(bizmodelid));
		return s.toString();
	}

	public String dimNumberToDbField(String dimNumber) {
		// Adds an f prefix to the lower-cased number, so "Account" becomes "faccount"; null or
		// empty input is returned as is.
		return StringUtils.isNotEmpty(dimNumber) ? ("f" + dimNumber.toLowerCase(Locale.ENGLISH)) : dimNumber;
	}

	public FieldInfo getNormalDimFieldInfo(MDModel mdModel, String dbField) {
		return getNormalDimFieldInfo(mdModel).get(dbField);
	}

	@SuppressWarnings("unchecked")
	public Map<String, FieldInfo> getNormalDimFieldInfo(MDModel mdModel) {
		if (null == mdModel) {
			return Collections.emptyMap();
		}
		// The cache key joins app, show number and business model number, so different business
		// models of one model are cached apart.
		String ckey = String.join("_", mdModel.getApp(), mdModel.getShowNumber(), mdModel.getBusModelNumber());

		return (Map<String, FieldInfo>) ThreadCache.get("getNormalDimFieldInfo_" + ckey, () -> {
			List<FieldInfo> fields = QuotaHelper.get().getDimsFieldInfo(mdModel.getApp(), mdModel.getShowNumber(), mdModel.getBusModelNumber());
			// Only NORMAL dimensions are kept, keyed by their DB field name.
			return fields.stream().filter(e -> MDDimTypeEnum.NORMAL.getType().equals(e.getMdDimType())).collect(Collectors.toMap(e -> dimNumberToDbField(e.getNumber()), e -> e));
		});
	}

	public MDModel queryDataModelBizExt(long dataModelId) {
		return (MDModel) ThreadCache.get("queryDataModelBizExt_" + dataModelId, () -> {
			// The given id is first mapped to its main data model id before the business extension
			// is loaded; the result is memoised per thread.
			Map<Long, Long> idMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(dataModelId));
			MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExt(idMap.get(dataModelId));
			if (null != mdModel) {
				DIIntegrationUtil.initModelNumber(mdModel);
			}
			return mdModel;
		});
	}

	public Pair<String, String> getDimMemberName(ModelInfo tarModel, String dimNumber, String memberNumber) {
		Pair<String, String> node = null;
		if (null != tarModel) {
			// Olap targets store dimension numbers directly. Otherwise dimNumber is a DB field
			// name, which is turned back into the dimension number through the NORMAL dimension
			// map.
			boolean isOlap = DISrcrangePresetEnum.Olap.getForm().equals(tarModel.getModeltype());
			if (isOlap) {
				// DB存储的都是 维度编号
				node = getDimMemberName(tarModel, dimNumber, memberNumber, null);
			} else {
				// 非olap 维度编号从表头获取
				MDModel mdModel = queryDataModelBizExt(tarModel.getModelid());
				FieldInfo fieldInfo = getNormalDimFieldInfo(mdModel, dimNumber);
				if (null != fieldInfo) {
					node = getDimMemberName(tarModel, fieldInfo.getNumber(), memberNumber, mdModel);
				} else {
					// When the field is not a NORMAL dimension, the member number itself is
					// returned with an empty name.
					node = Pair.onePair(memberNumber, "");
				}

			}
		}
		return node;
	}

}
