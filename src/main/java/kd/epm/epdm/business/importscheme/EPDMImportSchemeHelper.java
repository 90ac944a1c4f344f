/*
 * Helpers that import schemes rely on: converting start-column notation, loading a scheme's
 * settings and uploaded file, building per-field converters from cell text to stored values,
 * resolving the data sources an import writes to, and evaluating static expressions.
 * getImportDBType reads the scheme's link types, and getDataSourceList turns them into data
 * sources through getDBlink and getDataSource. getFieldValueFuncMap keeps the table columns that
 * queryFieldDataTypeMap also knows as model fields, and gives each one a converter from
 * valueConversionFunc. Excel files address columns by letters and other files by 1-based numbers;
 * startColConvert, parseIntCol and the two column-name converters translate between the two forms.
 * Every method is static and the class keeps no mutable state.
 */
package kd.epm.epdm.business.importscheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.balance.BalanceComputeHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMImportSchemeConstant;
import kd.epm.epdm.common.enums.ImportDBTypeEnum;

/**
 * 导入方案helper
 */
public class EPDMImportSchemeHelper {

    /**
     * Used only by conversionValue, to record conversion failures before it returns null.
     */
    private static final Log log = LogFactory.getLog(BalanceComputeHelper.class);
    /** Excel 2003版本后缀 */
    public static final String XLS = "xls";
    /** Excel 2007版本后缀 */
    public static final String XLSX = "xlsx";

    /**
     * 给导入方案 默认的起始列使用的值
     * @param type 文件后缀
     * @return String
     */
    public static String startColDefault(String type) {
        // Excel types take letter columns and all other types take 1-based numbers, so the first
        // column is "A" or "1".
        if (XLS.equals(type) || XLSX.equals(type)) {
            return "A";
        }
        return "1";
    }

    /**
     * 转换起始列
     * @param startCol 如果是excel s A、B、C
     * @param type  文件类型
     * @return 与文件类型匹配的起始列
     */
    public static String startColConvert(String startCol, String type) {
        int length = startCol.length();
        // For Excel, a value made only of uppercase letters is already valid and is returned
        // unchanged.
        if (XLS.equals(type) || XLSX.equals(type)) {
            for (int i = 0; i < length; i++) {
                char c = startCol.charAt(i);
                // Any character outside A-Z makes the method read the whole value as a number and
                // turn it into letters, e.g. "3" becomes "C"; a value that is neither, such as
                // "a1", falls back to "A".
                if (c < 'A' || c > 'Z') {
                    try {
                        int parseInt = Integer.parseInt(startCol);
                        return convertToExcelColumnName(parseInt);
                    } catch (NumberFormatException e) {
                        return "A";
                    }
                }
            }
            return startCol;
        }
        // For non-Excel types, a value made only of digits is returned unchanged.
        for (int i = 0; i < length; i++) {
            char c = startCol.charAt(i);
            // A non-digit means the value is read as an Excel column name, e.g. "AB" becomes "28";
            // any exception falls back to "1".
            if (c < '0' || c > '9') {
                try {
                    return String.valueOf(parseIntCol(startCol, XLS));
                } catch (Exception e) {
                    return "1";
                }
            }
        }
        return startCol;
    }

    /**
     * 检查起始列
     * @param startCol 数字或者英文A-Z
     * @param type 文件类型
     * @return 起始列符合文件类型的格式返回true,否则false
     */
    public static boolean startColCheck(String startCol, String type) {
        // Excel types accept only uppercase letters; other types accept only digits, and the exact
        // value "0" is rejected because numeric columns start at 1.
        if (XLS.equals(type) || XLSX.equals(type)) {
            for (int i = 0; i < startCol.length(); i++) {
                char c = startCol.charAt(i);
                if (c < 'A' || c > 'Z') {
                    return false;
                }
            }
        } else {
            if ("0".equals(startCol)) {
                return false;
            }
            for (int i = 0; i < startCol.length(); i++) {
                char c = startCol.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检查第一列
     */
    public static boolean startColCheck(String startCol) {
        // Accepts uppercase letters and digits in any mix and ignores the file type, e.g. "A1"
        // passes and "a" fails.
        for (int i = 0; i < startCol.length(); i++) {
            char c = startCol.charAt(i);
            if ((c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    public static String queryFullUrlById(Object primaryKey) {
        // Loads the full scheme and follows its first attachment entry to the stored file's url,
        // so the scheme must have at least one attachment.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKey,
                MetadataServiceHelper.getDataEntityType("epdm_importscheme"));
        DynamicObjectCollection schemeFiles = dynamicObject.getDynamicObjectCollection("attachment");
        DynamicObject rfDyn = schemeFiles.get(0);
        DynamicObject bizFile = rfDyn.getDynamicObject("fbasedataid");
        String url = bizFile.getString("url");
        return UrlService.getAttachmentFullUrl(url);

    }

    /**
     * Loads only the scheme fields an import needs, including the mapping entry rows. It throws
     * KDBizException when the id matches no scheme or the scheme has no attachment, so a returned
     * scheme always has at least one attachment.
     */
    public static DynamicObject queryConfigById(Object primaryKeyValue) {
        String sheet = "sheet";
        String startRow = "startrow";
        String attachment = "attachment";
        String DATA_MODEL = "datamodel";
        String ENTRY_ENTITY = "entryentity";
        String mapping_fieldName = ENTRY_ENTITY + '.' + "fieldname";
        String mapping_value = ENTRY_ENTITY + '.' + "value";
        String mapping_colName = ENTRY_ENTITY + '.' + "colname";
        String mapping_defaultValue = ENTRY_ENTITY + '.' + "defaultvalue";
        String iscandidateKey = ENTRY_ENTITY + '.' + "iscandidatekey";
        String isRequired = ENTRY_ENTITY + '.' + "isrequired";
        String selectFields = String.join(",", sheet, startRow, attachment, DATA_MODEL, ENTRY_ENTITY, mapping_fieldName,
                mapping_value, mapping_colName, mapping_defaultValue, iscandidateKey, isRequired);
        QFBuilder qfBuilder = new QFBuilder("id", "=", primaryKeyValue);
        DynamicObject[] load = BusinessDataServiceHelper
                .load("epdm_importscheme", selectFields, qfBuilder.toArray());
        if (load.length == 0) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("主键为%1$s导入方案不存在。", "EPDMImportSchemeHelper_1", "epm-epml-business"),
                    primaryKeyValue));
        }
        DynamicObject schemeObject = load[0];
        DynamicObjectCollection collection = schemeObject.getDynamicObjectCollection(attachment);
        if (collection.isEmpty()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("主键为%1$s导入方案附件不存在。", "EPDMImportSchemeHelper_2", "epm-epml-business"),
                    primaryKeyValue));
        }
        return schemeObject;
    }

    /**
     * Opens the uploaded file. Values that are not http URLs go straight to the file service as a
     * path. For an http URL, each query parameter must have the form name=value.
     */
    public static InputStream fileInputStream(String path, FileService fileService) throws MalformedURLException {
        String url = path;
        if (url.startsWith("http")) {
            URL imgUrl = new URL(url);
            String query = imgUrl.getQuery();
            String[] reqParams = query.split("&");
            Map<String, String> map = new HashMap<>(4);
            for (String param : reqParams) {
                String[] p = param.split("=");
                map.put(p[0], p[1]);
            }
            // A "path" parameter names a file-service location that replaces the URL; without one,
            // the file is read from the temporary file cache using the "configKey" and "id"
            // parameters, e.g. "...?configKey=k&id=7".
            String patch = map.get("path");
            if (StringUtils.isEmpty(patch)) {
                TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                TempFileCacheDownloadable cacheDownloadable = (TempFileCacheDownloadable) fileCache;
                TempFileCacheDownloadable.Content content = cacheDownloadable.get(map.get("configKey"), map.get("id"));
                // A missing cache entry means the upload is no longer held, so the user is told to
                // upload the file again.
                if (content == null) {
                    throw new EPDMImportException(ResManager
                            .loadKDString("文件已失效，请重新上传。", "EPDMImportSchemeHelper_3", "epm-epml-business"));
                }
                return content.getInputStream();
            }
            url = patch;
        }
        return fileService.getInputStream(url);
    }

    /**
     * Letters are converted for Excel types; for other types, Integer.parseInt throws
     * NumberFormatException on anything but a plain integer.
     */
    public static int parseIntCol(String startCol, String type) {
        if (XLS.equals(type) || XLSX.equals(type)) {
            return convertToExcelColumnNumber(startCol);
        }
        return Integer.parseInt(startCol);
    }

    /**
     * Bijective base 26 with A=1. Subtracting 1 before the modulo and the division makes 26 map to
     * "Z" instead of a two-character name. For 28: (27 % 26) = 1 gives 'B', then 27 / 26 = 1; (0 %
     * 26) = 0 gives 'A', then 0 ends the loop, giving "AB". Zero or a negative number gives "".
     */
    public static String convertToExcelColumnName(int columnNumber) {
        StringBuilder columnName = new StringBuilder();
        while (columnNumber > 0) {
            int remainder = (columnNumber - 1) % 26;
            char ch = (char) (remainder + 'A');
            columnName.insert(0, ch);
            columnNumber = (columnNumber - 1) / 26;
        }
        return columnName.toString();
    }

    /**
     * 返回sqlserver、clickhouse字段
     * @param dataModel 数据模型
     * @param dsList 数据源列表
     * @return 字段函数
     */
    public static Map<String, Map<String, Function<String, Object>>> getFieldValueFuncMap(DynamicObject dataModel, long pkValue, String modelNumber, List<AbsDataSource> dsList) {
        // Keyed by the name of each source's type; two sources of the same type leave only the
        // later one's functions.
        Map<String, Map<String, Function<String, Object>>> map = new HashMap<>(dsList.size());
        for (AbsDataSource ds : dsList) {
            map.put(ds.getType().name(), getFieldValueFuncMap(dataModel, pkValue, modelNumber, ds));
        }
        return map;
    }

    /**
     * 返回sqlserver、clickhouse字段
     * @param dataModel 数据模型
     * @param ds 数据源
     * @return 字段函数
     */
    public static Map<String, Function<String, Object>> getFieldValueFuncMap(DynamicObject dataModel, long pkValue, String modelNumber, AbsDataSource ds) {
        // Only the part of modelNumber before the first "@" is passed to getFieldInfo. Columns are
        // kept only if their upper-cased name is also a field of model pkValue, and the result is
        // keyed by that upper-cased name.
        String[] s = modelNumber.split("@");
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        List<FieldInfo> fieldInfoList = ddlWrapper.getFieldInfo(ds, s[0]);
        Map<String, DataModelFieldDataTypeEnum> fieldDataTypeEnumMap = queryFieldDataTypeMap(pkValue);
        return fieldInfoList.stream()
                .filter(fieldInfo -> fieldDataTypeEnumMap.containsKey(fieldInfo.getFieldName().toUpperCase()))
                .collect(Collectors.toMap(info -> info.getFieldName().toUpperCase(Locale.ROOT), info -> {
                    String fieldName = info.getFieldName();
                    DataModelFieldDataTypeEnum typeEnum = fieldDataTypeEnumMap.get(fieldName.toUpperCase(Locale.ROOT));
                    return valueConversionFunc(info, typeEnum);
                }));
    }

    /**
     * Maps each model field name, upper-cased, to its data type enum; when names repeat, the first
     * mapping wins.
     */
    public static Map<String, DataModelFieldDataTypeEnum> queryFieldDataTypeMap(long id) {
        DataModelServiceHelper serviceHelper = new DataModelServiceHelper();
        JSONArray modelFields = serviceHelper.getDataModelFields(id);
        Map<String, DataModelFieldDataTypeEnum> collect = modelFields.stream()
                .map(JSONObject.class::cast)
                .collect(Collectors.toMap(fieldMapping -> fieldMapping.getString("field").toUpperCase(Locale.ROOT), fieldMapping -> {
                    String dataType = fieldMapping.getString("data_type");
                    String dataTypeUpperCase = dataType.toUpperCase(Locale.ROOT);
                    // Translates SQL type names into enum names: BIGINT to LONG, INT to INTEGER,
                    // FLOAT to DECIMAL, BIT or VARBINARY to VARCHAR, DATE or TIME to DATETIME; any
                    // other name is used as is, so valueOf throws IllegalArgumentException when no
                    // constant matches it.
                    dataTypeUpperCase = "BIGINT".equals(dataTypeUpperCase) ? DataModelFieldDataTypeEnum.LONG.name() :
                            "INT".equals(dataTypeUpperCase) ? DataModelFieldDataTypeEnum.INTEGER.name() :
                                    "FLOAT".equals(dataTypeUpperCase) ? DataModelFieldDataTypeEnum.DECIMAL.name() :
                                            ("BIT".equals(dataTypeUpperCase) || "VARBINARY".equals(dataTypeUpperCase))
                                                    ? DataModelFieldDataTypeEnum.VARCHAR.name() :
                                                    ("DATE".equals(dataTypeUpperCase) || "TIME".equals(dataTypeUpperCase))
                                                            ? DataModelFieldDataTypeEnum.DATETIME.name()
                                                            : dataTypeUpperCase;
                    return DataModelFieldDataTypeEnum.valueOf(dataTypeUpperCase);
                } , (k1, k2) -> k1));
        // For the preset voucher model, FROWNUM is always converted as INTEGER, whatever type the
        // model declares.
        if (collect.containsKey("FROWNUM") && id == DataModelPresetEnum.T_EPM_VOUCHER.getId()) {
            collect.put("FROWNUM", DataModelFieldDataTypeEnum.INTEGER);
        }
        return collect;
    }

    /**
     * Wraps the length in an otherwise empty FieldInfo so the same converters can be built without
     * a physical column.
     */
    public static Function<String, Object> valueConversionFunc(long dataLength, DataModelFieldDataTypeEnum dataType) {
        FieldInfo fieldInfo = new FieldInfo();
        fieldInfo.setDataLength(dataLength);
        return valueConversionFunc(fieldInfo, dataType);
    }

    /**
     * Each returned function turns one cell's text into the value to store; null marks text that
     * cannot be converted to the field's type.
     */
    public static Function<String, Object> valueConversionFunc(FieldInfo fieldInfo, DataModelFieldDataTypeEnum dataType) {
        if (DataModelFieldDataTypeEnum.VARCHAR == dataType) {
            return input -> {
                // Text longer than the column length gives null, and a length of 0 means no limit,
                // e.g. length 5 with "abcdef" gives null.
                if (input.length() > fieldInfo.getDataLength() && fieldInfo.getDataLength() != 0) {
                    return null;
                }
                return input;
            };
        } else if (DataModelFieldDataTypeEnum.BOOLEAN == dataType) {
            return input -> {
               // Case-insensitive TRUE, Y or YES, the localized "yes" resource text, or "1" gives
               // the string "1"; the matching false forms give "0"; anything else gives null.
               if ("TRUE".equalsIgnoreCase(input)
                       || "Y".equalsIgnoreCase(input)
                       || "YES".equalsIgnoreCase(input)
                       || ResManager.loadKDString("是", "EPDMImportSchemeHelper_4", "epm-epml-business").equals(input)
                       || "1".equals(input)) {
                   return "1";
               }else if ("FALSE".equalsIgnoreCase(input)
                       || "N".equalsIgnoreCase(input)
                       || "NO".equalsIgnoreCase(input)
                       || ResManager.loadKDString("否", "EPDMImportSchemeHelper_5", "epm-epml-business").equals(input)
                       || "0".equals(input)) {
                   return "0";
               }
               return null;
            };
        } else if (DataModelFieldDataTypeEnum.TEXT == dataType) {
            return input -> input;
        } else if (DataModelFieldDataTypeEnum.LONG == dataType) {
            return input -> {
                // Empty text is stored as 0 rather than null; text that does not parse, such as
                // "12a", gives null.
                if (StringUtils.isEmpty(input)) {
                    return 0L;
                }
                try {
                    return Long.parseLong(input);
                } catch (NumberFormatException e) {
                    return null;
                }
            };
        } else if (DataModelFieldDataTypeEnum.INTEGER == dataType) {
            return input -> {
                // As for LONG, empty gives 0; a value out of int range, such as "3000000000", also
                // gives null because parseInt throws NumberFormatException.
                if (StringUtils.isEmpty(input)) {
                    return 0;
                }
                try {
                    return Integer.parseInt(input);
                } catch (NumberFormatException e) {
                    return null;
                }
            };
        } else if (DataModelFieldDataTypeEnum.DATETIME == dataType) {
            return D::t;
        } else if (DataModelFieldDataTypeEnum.DECIMAL == dataType
                || DataModelFieldDataTypeEnum.BIGDECIMAL == dataType) {
            return input -> {
                if (StringUtils.isEmpty(input)) {
                    return BigDecimal.ZERO;
                }
                try {
                    // Thousands separators are stripped first, so "1,234.50" becomes 1234.50;
                    // empty text gives zero.
                    String newInput = input.replace(",", "");
                    return new BigDecimal(newInput);
                } catch (Exception e) {
                    return null;
                }
            };
        } else {
            // Types with no converter give null for every input.
            return input -> null;
        }
    }

    /**
     * Accumulates base 26 with A=1, e.g. "Z" gives 26 and "AB" gives 1*26+2 = 28; characters are
     * not checked here.
     */
    private static int convertToExcelColumnNumber(String columnName) {
        int result = 0;
        for (int i = 0; i < columnName.length(); i++) {
            char ch = columnName.charAt(i);
            result = result * 26 + (ch - 'A' + 1);
        }
        return result;
    }

    /**
     * 静态表达式解析。目前支持
     * <ol>
     *     <li>当前时间/导入时间 yyyy-MM-dd HH:mm:ss</li>
     *     <li>生成唯一整型ID</li>
     *     <li>导入方案编码</li>
     *     <li>导入人用户名</li>
     * </ol>
     * @param staticValue 静态表达式
     * @return 静态表达式解析结果
     */
    public static String getStaticFxValue(String staticValue, DynamicObject schemeObject) {
        // Text that is not a known expression is returned unchanged as a literal value. NOW and
        // IMPORT_TIME both give the current time. IMPORT_SCHEME reads the scheme's "number" field,
        // so schemeObject must carry it. Any other expression keeps its original text.
        EPDMImportSchemeConstant.StaticFxEnum fx = EPDMImportSchemeConstant.StaticFxEnum.getFx(staticValue);
        if (fx == null) {
            return staticValue;
        }
        String fxValue = staticValue;
        switch (fx) {
            case NOW:
            case IMPORT_TIME:
                fxValue = DateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                break;
            case NEW_INT_ID:
                fxValue = IDUtils.toString(DBServiceHelper.genGlobalLongId());
                break;
            case IMPORT_USER:
                fxValue = IDUtils.toString(RequestContext.get().getUserName());
                break;
            case IMPORT_SCHEME:
                fxValue = schemeObject.getString("number");
                break;
        }
        return fxValue;
    }

    public static List<ImportDBTypeEnum> getImportDBType(Long schemeId) {
        // Only the link type field is queried; when no scheme matches, the null result makes the
        // other overload return an empty list.
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_importscheme",
                "databaselinktype", new QFilter("id", "=", schemeId).toArray());
        return getImportDBType(scheme);
    }

    public static List<ImportDBTypeEnum> getImportDBType(DynamicObject scheme) {
        // An empty list makes getDataSourceList fall back to the model's default link.
        if (!EPDMConstant.enableClickHouse() || null == scheme) {
            return Collections.emptyList();
        }
        List<ImportDBTypeEnum> list = new ArrayList<>(2);
        String dbtypeStr = scheme.getString("databaselinktype");
        // The field is comma-separated and blank segments are skipped, e.g. "a,,b" yields two
        // types.
        String[] dbtypes = dbtypeStr.split(",");
        for (String dbtype : dbtypes) {
            if (StringUtils.isEmpty(dbtype)) {
                continue;
            }
            list.add(ImportDBTypeEnum.getBy(dbtype));
        }
        return list;
    }

    public static AbsDataSource getDataSource(Long dataModelId, ImportDBTypeEnum dbtype) {
        // Turns the model and type into a link name, loads that link's configuration, and opens it
        // on the current database route; a null result raises KDBizException that names the link
        // configuration.
        DynamicObject cfg = MainModelServiceHelper.getLink(getDBlink(dataModelId, dbtype));
        // 取得数据库路由
        String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        if (null == ds) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelCreateServiceHelper_1",
                            "epm-epml-business"), cfg.get("name"), cfg.get("number")));
        }
        return ds;
    }

    public static List<AbsDataSource> getDataSourceList(Long dataModelId, List<ImportDBTypeEnum> dbtypes) {
        // With no model id the list is empty; with no types it holds one source on the model's
        // default link; otherwise it holds one source per type, in the given order.
        List<AbsDataSource> dataSources = new ArrayList<>(4);
        if (IDUtils.isNotNull(dataModelId)) {
            if (CollectionUtils.isNotEmpty(dbtypes)) {
                dbtypes.forEach(e -> dataSources.add(getDataSource(dataModelId, e)));
            } else {
                dataSources.add(getDataSource(dataModelId, null));
            }
        }
        return dataSources;
    }

    public static String getDBlink(Long dataModelId, ImportDBTypeEnum dbtype) {
        // A null type and any type not listed below use the model's configured link; SELF gives
        // null, and KD_CLICKHOUSE always uses the fixed link "epdm_dw".
        if (null == dbtype) {
            return EPDMConstant.getDatabaseLink(dataModelId);
        }
        String dblink = null;
        switch (dbtype) {
            case SELF:
                break;
            case KD_CLICKHOUSE:
                dblink = "epdm_dw";
                break;
            default:
                dblink = EPDMConstant.getDatabaseLink(dataModelId);
                break;
        }
        return dblink;
    }

    /**
     * Builds a converter from a data length and a type name and applies it. Any exception is
     * logged and gives null, the same result as text that does not convert.
     */
    public static Object conversionValue(String value, long dataLength, String dataType) {
        try {
            Function<String, Object> conversionFunc = valueConversionFunc(dataLength, DataModelFieldDataTypeEnum.get(dataType));
            return conversionFunc.apply(value);
        } catch (Exception e) {
            log.error("conversionValue error", e);
        }
        return null;
    }

    /**
     * Opens the import start form as a modal dialog, passing the model id as the "datamodel"
     * custom parameter; the close callback is set only when one is given.
     */
    public static void openImportStartPage(IFormView formView, Long dataModelId, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("datamodel", dataModelId);
        showParameter.setFormId("epdm_importstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (null != callBack) {
            showParameter.setCloseCallBack(callBack);
        }
        formView.showForm(showParameter);
    }
}
