/*
 * Opens query results in an embedded form and exports analysis query results as CSV or Excel files
 * held in the temporary file cache for seven days. The paged exporters fetch one page at a time
 * through QueryDesignerControlHelper.queryData, write each page to a temp output or a streaming
 * POI workbook, and report progress to an optional export handler whose stop flag ends the loop.
 * Every export starts the analysis log at status "1" and, in a finally block, records "2" on
 * success or "3" on failure together with the file name and download URL. The page cache entry
 * under "result" holds the id of the result page now shown, so a new page first closes the old
 * one. Formatting helpers write numbers as fixed-decimal text for CSV and pick number formats for
 * Excel cells.
 */
package kd.epm.epdm.business.analytics;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epdm.common.enums.form.EpdmAnalysisLogEnum;
import kd.epm.epdm.common.enums.form.EpdmResultViewEnum;
import kd.epm.epdm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class QueryResultHelper {
    private static Log log = LogFactory.getLog(QueryResultHelper.class);

    /**
     * Used both as the page cache key for the current result page id and as the target container
     * key the result form opens into.
     */
    private static final String RESULT = "result";
    /**
     * 7 * 24 * 60 * 60 = 604800 seconds, passed as the timeout to every temp file this class
     * writes.
     */
    private static final int attrFileTimeout = 7 * 24 * 60 * 60;// 7天有效

    /**
     * Opens the result form with query parameters (size, widthDef, caller page id, analysisId)
     * instead of the rows themselves. The previous result page is closed and its cache entry
     * removed first, and the new page id is stored only after showForm.
     */
    public static void showResultUseQryParam(AbstractFormPlugin form, IFormView view, int size, boolean widthDef,
                                             Long analysisId) {
        if (form.getPageCache().get(RESULT) != null) {
            String oldResultPageId = form.getPageCache().get(RESULT);
            form.getPageCache().remove(RESULT);

            IFormView childFormView = view.getView(oldResultPageId);
            // The old child page is closed and its form action is sent through this view before
            // the new page opens into the same container.
            childFormView.close();
            view.sendFormAction(childFormView);
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(EpdmResultViewEnum.getFormId());
        showParameter.setFormId("epdm_query_result");
        showParameter.setCustomParam("size", size);
        showParameter.setCustomParam("widthDef", widthDef);
        showParameter.setCustomParam("pageId", view.getPageId());
        showParameter.setCustomParam("analysisId", analysisId);

        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(RESULT);
        // The caller's page id plus the current millis gives each opened result page its own id.
        String newResultPageId = "RESULT_" + view.getPageId() + System.currentTimeMillis();
        showParameter.setPageId(newResultPageId);
        StyleCss css = new StyleCss();
        css.setHeight("100%");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        view.showForm(showParameter);
        form.getPageCache().put(RESULT, newResultPageId);
    }
    /**
     * Same close-then-open flow as showResultUseQryParam, but the rows and headers travel as
     * custom parameters of the opened form.
     */
    @Deprecated
    public static void showResult(AbstractFormPlugin form, IFormView view, LinkedList<String> headers,
                                  List<Map<String, Object>> rows) {
        if (form.getPageCache().get(RESULT) != null) {
            String pageId = form.getPageCache().get(RESULT);
            form.getPageCache().remove(RESULT);

            IFormView childFormView = view.getView(pageId);
            childFormView.close();
            view.sendFormAction(childFormView);
        }
        String pageId = showQueryResultView(view,headers,rows);
        form.getPageCache().put(RESULT, pageId);
    }

    /**
     * Opens the result form and returns its page id without touching the page cache, so a caller
     * that wants the old-page close must store the id itself.
     */
    public static String showQueryResultView(IFormView view,LinkedList<String> headers,
                                             List<Map<String, Object>> rows){
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(EpdmResultViewEnum.getFormId());
        showParameter.setCustomParam("rows", rows);
        showParameter.setCustomParam("headers", headers);
        showParameter.setFormId("epdm_query_result");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(RESULT);
        String pageId = "RESULT_" + view.getPageId() + System.currentTimeMillis();
        showParameter.setPageId(pageId);
        StyleCss css = new StyleCss();
        css.setHeight("100%");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        view.showForm(showParameter);
        return pageId;
    }

    /**
     * Exports up to 1,500,000 rows as a UTF-8 CSV with BOM, appending page after page to one temp
     * output, and returns its download URL. Any exception is logged, marked as status "3" and
     * rethrown as KDBizException. The finally block always sets progress to 100 and writes the
     * log.
     */
    public static String buildCsvFile(String pageId,long analysis, String modelNumber, int pageSize, int total,
    		QueryRealTimeExportHandler task, QFilter[] qFilters, Map<String, Object> logCfg) {
    	String exportstatus = "1";
    	String errLog = "";
    	String fileName = modelNumber + "_" + System.currentTimeMillis() + ".csv";
    	String fileurl = "";
    	
    	int maxRowCount = 1500000;
    	try {
    		if(total > maxRowCount) {
    			throw new KDBizException(ResManager.loadKDString("超过150万条数据导出限制，请联系系统管理员。",
    					"QueryResultHelper_4", "epm-epml-business", new Object[] {}));
    		}
    		// Example: total 2500 with pageSize 1000 gives 3 pages.
    		int maxPage = LongUtil.iCeil(total, pageSize);
    		LinkedList<String> headers = new LinkedList<>();
    		List<Map<String, Object>> rows = null;
    		int step = 0;
    		if(null != task) {
    			// Progress share per page, out of 96. With 3 pages the step is 32, so progress
    			// goes 32, 64, 96, and the finally block sets 100.
    			step = LongUtil.iCeil(96, maxPage);
    		}
    		DynamicObject dy = QueryDesignerControlHelper.getAnalysisCache(pageId);
    		// 获取文件管理服务
    		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    		// 创建输出流
    		TempFileOutput tempFileOutput = tempFileCache.newOutput(fileName, attrFileTimeout);
    		StringBuilder headerLine = new StringBuilder();
    		// Optional DecimalFormat pattern from the log config; it is null when there is no
    		// config, and getFormatValue then uses its default patterns.
    		String precision = null == logCfg ? null : D.s(logCfg.get("precision"));
    		for(int p = 1; p<=maxPage; p++) {
    			if(p == 1) {
    				// Marks the log as running before the first query.
    				updateAnalysisLogStatus(exportstatus, errLog, null, null, logCfg);
    			}
    			// 表头只在首次查询时填充
    			if(headers.isEmpty()) {
    				// queryData fills the headers list passed in. Later pages pass a throwaway
    				// list so the shared headers are not filled a second time.
    				rows = QueryDesignerControlHelper.queryData(dy, analysis, pageId, headers, 
    						p, pageSize, total, false, qFilters, logCfg);
    			}else {
    				rows = QueryDesignerControlHelper.queryData(dy, analysis, pageId, new LinkedList<>(), 
    						p, pageSize, total, false, qFilters, logCfg);
    			}
    			// Empty pages are skipped, so the header line waits for the first page that has
    			// rows.
    			if(null == rows || rows.isEmpty()) {
    				continue;
    			}
    			if(headerLine.length() == 0 && !headers.isEmpty()) {
    				for(String s: headers) {
    					if(headerLine.length() == 0) {
    						headerLine.append("\uFEFF").append(s.replace(",", "  "));
    					}else {
    						headerLine.append(",").append(s.replace(",", "  "));
    					}
        			}
    				headerLine.append("\r\n");
					tempFileOutput.write(headerLine.toString().getBytes(StandardCharsets.UTF_8));
    			}
    			// Values are written in header order. A key missing from the row formats to null
    			// and is written as an empty field.
    			for(Map<String, Object> row: rows) {
    				StringBuilder lineString = new StringBuilder();
    				int idx = 0;
    				for(String k: headers) {
    					String val = getFormatValue(row.get(k), precision);
    					if(null == val) {
    						val = "";
    					}
    					if(idx<1) {
    						lineString.append(toCsvField(val));
    					}else {
    						lineString.append(",").append(toCsvField(val));
    					}
    					idx++;
    				}
    				lineString.append("\r\n");
    				tempFileOutput.write(lineString.toString().getBytes(StandardCharsets.UTF_8));
    				// The per-row stop check only ends this page; the check below records the stop
    				// message and ends paging. The partial file is still saved, with status "2".
    				if(null != task && task.stoped()) {
    					break;
    				}
    			}
    			if(null != task) {
    				if(task.stoped()) {
        				errLog = "The export task was manually stopped.";
        				break;
        			}
    				task.progress(step*p);
    			}
    		}
    		// 输出文件保存成功后的文件下载路径
    		fileurl = tempFileOutput.saveAsUrl();
    		exportstatus = "2";
    		
    	}catch(Exception e) {
    		exportstatus = "3";
    		errLog = e.getMessage();
    		log.error(e.getMessage(),e);
    		throw new KDBizException(e.getMessage());
    	}finally {
    		if(null != task) {
    			task.progress(100);
    		}
    		updateAnalysisLogStatus(exportstatus, errLog, fileName, fileurl, logCfg);
    	}
    	return fileurl;
    }

    
    /**
     * Paged Excel export capped at 500,000 rows. It writes into a streaming workbook, with data
     * starting at row index 3 below the sheet layout made by createImportSheetIndex, and returns
     * the stored file's URL. Failures become status "3" and are rethrown as KDBizException,
     * without the log.error call that the CSV path makes.
     */
    public static String buildExcelSheet(String pageId,long analysis, String modelNumber, String modelName,
    		int pageSize, int total, QueryRealTimeExportHandler task, QFilter[] qFilters, 
    		Map<String, Object> logCfg) {
    	String exportstatus = "1";
    	String errLog = "";
    	String fileName = modelNumber + "_" + System.currentTimeMillis();
    	String fileurl = "";
    	// 上限50万
    	int maxRowCount = 500000;
    	try {
    		if(total > maxRowCount) {
    			throw new KDBizException(ResManager.loadKDString("Excel最大只支持导出50万数据，如需要导出更多数据请选择导出CSV格式文件。",
    					"QueryResultHelper_5", "epm-epml-business", new Object[] {}));
    		}
    		int maxPage = LongUtil.iCeil(total, pageSize);
    		// 获取Excel文件内容
    		List<String> headerNames = new ArrayList<>();
    		ImportEntity importEntity = null;
    		FileImportUtils importUtils = null;
    		Map<String,CellStyle> cellStyles = null;
    		SXSSFWorkbook workBook = new SXSSFWorkbook();
    		SXSSFSheet sheet = null;
    		List<Map<String, Object>> rows = null;
    		int line = 3;
    		int step = 0;
    		if(null != task) {
    			step = LongUtil.iCeil(96, maxPage);
    		}
    		// Unlike the CSV path, the analysis is loaded by id and page id, not read from the
    		// page-id cache.
    		DynamicObject dy = QueryDesignerControlHelper.getAnalysisDy(analysis, pageId);
    		if(null != task) {
    			// Progress 1 signals that the export has started before the first page is queried.
    			task.progress(1);
    		}
    		String precision = null == logCfg ? null : D.s(logCfg.get("precision"));
    		for(int p = 1; p<=maxPage; p++) {
    			if(p == 1) {
    				updateAnalysisLogStatus(exportstatus, errLog, null, null, logCfg);
    			}
    			// A fresh list for each page, filled by queryData and used as the column order for
    			// writing this page.
    			LinkedList<String> headers = new LinkedList<>();
    			rows = QueryDesignerControlHelper.queryData(dy,analysis, pageId, headers, 
    					p, pageSize, total, false, qFilters, logCfg);
    			if(null == rows || rows.isEmpty()) {
    				continue;
    			}
    			// The first non-empty page sets up the column names, sheet metadata and sheet.
    			// Cell styles come only from that page's first row.
    			if(null == importEntity) {
    				initHeader(headers, rows, headerNames);
					importEntity = getImportEntity(modelNumber,modelName,headerNames,total);
					cellStyles = buildCellStyle(rows.get(0), workBook, precision);
					// 工具类，提供导入功能
					importUtils = new FileImportUtils(importEntity);
					// 创建Excel文件模块
					importUtils.createImportSheetIndex(workBook, 0);
					sheet = workBook.getSheetAt(0);
    			}
    			// writeSheet returns the next free row index, so each page continues right below
    			// the previous one.
    			line = writeSheet(sheet, line, rows, importUtils, cellStyles, headers, task);
    			if(null != task) {
    				if(task.stoped()) {
        				errLog = "The export task was manually stopped.";
        				break;
        			}
    				task.progress(step*p);
    			}
    		}
    		// If every page came back empty, no sheet was created, and the export fails with
    		// status "3".
    		if(null == importUtils) {
    			throw new KDBizException("Init ImportUtils Error.");
    		}
    		exportstatus = "2";
    		fileurl = POIUtils.writeFile(workBook, fileName, attrFileTimeout);
    		
    	}catch(Exception e) {
    		exportstatus = "3";
    		errLog = e.getMessage();
    		throw new KDBizException(e.getMessage());
    	}finally {
    		if(null != task) {
    			task.progress(100);
    		}
    		// 记录日志
    		updateAnalysisLogStatus(exportstatus, errLog, fileName, fileurl, logCfg);
    	}
    	return fileurl;
    }
    
    
    /**
     * Exports rows already in memory in one pass, with no paging, progress or stop check. The row
     * count is used as the total. Null or empty rows fail in initHeader with status "3".
     */
    public static String buildExcelSheet(List<String> headers,List<Map<String, Object>> rows, String modelNumber, String modelName,List<String> headerNames,Map<String, Object> logCfg) {
    	String exportstatus = "1";
    	String errLog = "";
    	String filename = modelNumber + "_" + System.currentTimeMillis();
    	String fileurl = "";
    	try {
    		// 更新日志状态
    		updateAnalysisLogStatus(exportstatus, errLog, null, null, logCfg);
    		// The default is set here because initHeader's own reassignment of headers stays local
    		// to it, while writeSheet below needs the real list.
    		if(null != rows && !rows.isEmpty() && (null == headers || headers.isEmpty())) {
    			headers = new LinkedList<>(rows.get(0).keySet());
    		}
    		// headerNames must be a list held here, so that initHeader's addAll reaches
    		// getImportEntity.
    		if(null == headerNames) {
    			headerNames = new LinkedList<>();
    		}
    		initHeader(headers,rows,headerNames);
    		// 配置导出的Excel文件信息
    		ImportEntity importEntity = getImportEntity(modelNumber,modelName,headerNames,rows.size());
    		// 工具类，提供导入功能
    		FileImportUtils importUtils = new FileImportUtils(importEntity);
    		SXSSFWorkbook workBook = new SXSSFWorkbook();
    		// 创建Excel文件模块
    		importUtils.createImportSheetIndex(workBook, 0);
    		SXSSFSheet sheet = workBook.getSheetAt(0);
    		String precision = null == logCfg ? null : D.s(logCfg.get("precision"));
    		Map<String,CellStyle> cellStyles =  buildCellStyle(rows.get(0), workBook, precision);
    		writeSheet(sheet, 3, rows, importUtils, cellStyles, headers, null);
    		// 导出文件并获取下载路径
    		exportstatus = "2";
    		fileurl = importUtils.saveFileAsUrl(workBook, filename, attrFileTimeout);
    		
    	}catch(Exception e) {
    		exportstatus = "3";
    		errLog = e.getMessage();
    		throw new KDBizException(e.getMessage());
    	}finally {
    		// 记录日志
    		updateAnalysisLogStatus(exportstatus, errLog, filename, fileurl, logCfg);
    	}
    	return fileurl;
    }

    /**
     * Writes rows to consecutive row indexes with cells in header order. Dates become text through
     * DateTimeUtils using the default time zone and Locale.ROOT. Each cell gets the style for its
     * value's type, or none when getStyleKey returns an empty key. Returns the next free row
     * index.
     */
    private static int writeSheet(SXSSFSheet sheet,int line, List<Map<String, Object>> rows,
    		FileImportUtils importUtils,Map<String,CellStyle> cellStyles, List<String> headers,
			QueryRealTimeExportHandler task) throws IOException {
    	int size = headers.size();
    	int count = 0;
    	for(Map<String, Object> row : rows) {
    		Row r = importUtils.getRow(sheet, line++);
    		for(int i=0; i<size; i++) {
    			String key = headers.get(i);
    			Object value = row.get(key);
    			if (value instanceof Date) {
    				value = DateTimeUtils.format((Date) value,null, TimeZone.getDefault(),Locale.ROOT);
    			}
    			importUtils.setCellObjValue(importUtils.getCell(r, i), value,cellStyles.get(getStyleKey(value)));
    		}
    		if(null != task && task.stoped()) {
    			break;
    		}
    		// The post-increment makes the flush happen after 1001 rows since the last reset.
    		// flushRows(1000) writes older rows out of the SXSSF window, so only the latest 1000
    		// stay in memory.
    		if(count++ >= 1000) {
    			sheet.flushRows(1000);
    			count = 0;
    		}
    	}
    	return line;
    }
    
    /**
     * Fails with the "empty result" message when there are no rows. headerNames is filled from
     * headers only when it is empty. A fallback to the first row's keys reaches headerNames, but
     * not the caller's headers variable.
     */
    private static void initHeader(List<String> headers,List<Map<String, Object>> rows,List<String> headerNames) {
    	if(null == rows || rows.isEmpty()) {
    		throw new KDBizException(ResManager.loadKDString("导出的结果集为空。",
    				"QueryResultHelper_1", "epm-epml-business", new Object[] {}));
    	}
    	if(null == headers || headers.isEmpty()) {
	    	headers = new LinkedList<>(rows.get(0).keySet());
	    }
	    if(null == headerNames) {
	    	headerNames = new LinkedList<>();
	    }
	    if(CollectionUtils.isEmpty(headerNames)) {
	    	headerNames.addAll(headers);
	    }
		
    }
    
	/**
	 * Builds the sheet description. Column keys are "0", "1", ... in headerNames order, kept by
	 * the LinkedHashMap. The title carries the model number, the sheet name is cut to the first 20
	 * characters of modelName, and the notes read "Total:" plus the total.
	 */
	private static ImportEntity getImportEntity(String modelNumber, String modelName,List<String> headerNames,int total) {
		ImportEntity importEntity = new ImportEntity();
		int idx = 0;
		importEntity.setSheetHeaderMap(new LinkedHashMap<>(16));
        for (String key : headerNames) {
            String rowId = getRowId(idx++);
            importEntity.getSheetHeaderMap().put(rowId, new Header(key, rowId));
        }
        importEntity.setSheetTitle(String.format(ResManager.loadKDString("[%s]数据导出",
        		"QueryResultHelper_2", "epm-epml-business", new Object[] {}), modelNumber));
        importEntity.setSheetName(StringUtils.substring(modelName, 0, 20));
        importEntity.setSheetNotes("Total:" + total);
        return importEntity;
	}
    
    private static String getRowId(int decimal) {
        return String.valueOf(decimal);
    }
    
    /**
     * Maps a value to a style key. A BigDecimal with scale up to 10 gives "decimal" (e.g. 1.5,
     * scale 1), a larger scale gives "bigdecimal" (e.g. scale 12), Double or Float give "decimal",
     * Long or Integer give "long", and anything else gives "".
     */
    private static String getStyleKey(Object value) {
    	String stylekey = "";
    	if(value instanceof BigDecimal) {
			BigDecimal dec = (BigDecimal)value;
			if(dec.scale()<=10) {
				stylekey = "decimal";
			}else {
				stylekey = "bigdecimal";
			}
		}else if(value instanceof Double || value instanceof Float) {
			stylekey = "decimal";
		}else if(value instanceof Long || value instanceof Integer) {
			stylekey = "long";
		}
    	return stylekey;
    }

	/**
	 * Builds at most one shared CellStyle per style key from a single sample row. Defaults are 10
	 * decimal places with thousands separators for "decimal", 15 for "bigdecimal" and "#,##0" for
	 * "long"; a non-empty precision replaces both decimal patterns.
	 */
	private static Map<String,CellStyle> buildCellStyle(Map<String, Object> row, Workbook workbook,
			String precision) {
		// The set of value types is used only to size the map.
		Set<Class> types = row.entrySet().stream().filter(e -> null != e.getValue())
				.map(e -> e.getValue().getClass()).collect(Collectors.toSet());
		Map<String,CellStyle> cellStyleMap = new HashMap<>(types.size());
		CellStyle cellStyle = null;
		// 针对单元格内设置样式
		for(Map.Entry<String, Object> entry : row.entrySet()) {
			String stylekey = getStyleKey(entry.getValue());
			if(kd.epm.epbs.common.util.StringUtils.isEmpty(stylekey)) {
				continue;
			}
			cellStyle =  cellStyleMap.get(stylekey);
			if(null == cellStyle) {
				cellStyle = workbook.createCellStyle();
				switch(stylekey) {
				case "decimal":
					if(kd.epm.epbs.common.util.StringUtils.isEmpty(precision)) {
						cellStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.0000000000"));
					}else {
						cellStyle.setDataFormat(workbook.createDataFormat().getFormat(precision));
					}
					break;
				case "bigdecimal":
					if(kd.epm.epbs.common.util.StringUtils.isEmpty(precision)) {
						cellStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.000000000000000"));
					}else {
						cellStyle.setDataFormat(workbook.createDataFormat().getFormat(precision));
					}
					break;
				case "long":
					cellStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0"));
					break;
				default:
					break;
				}
				cellStyleMap.put(stylekey, cellStyle);
			}
			
		}
		
		return cellStyleMap;
	}
	
	
	/**
	 * Updates the export fields of the analysis log row found by analysis id, session and creator.
	 * It runs only when the config has a positive "analysis". Errors are logged and swallowed, so
	 * log trouble never changes an export's outcome.
	 */
	private static void updateAnalysisLogStatus(String status,String errLog,
			String filename, String url,Map<String, Object> logCfg) {
		try {
			long analysis = null == logCfg ? 0 : D.l(logCfg.get("analysis"));
			// analysis > 0 implies logCfg is non-null, since a null config yields 0.
			if(analysis > 0 && !logCfg.isEmpty()) {
				String pageId = D.s(logCfg.get("session"));
				if(!kd.epm.epbs.common.util.StringUtils.isEmpty(pageId)) {
					// 通过请求参数获取对应的session值
		    		PageCache pageCache = new PageCache(pageId);
		    		// The "session" config value is a page id; the session is read from that
		    		// page's cache under the same id as key.
		    		String session = pageCache.get(pageId);
		    		
		    		QFilter filter = new QFilter(EpdmAnalysisLogEnum.analysis.s(),"=",analysis);
		    		filter.and(new QFilter(EpdmAnalysisLogEnum.session.s(),"=",session))
		    		.and(new QFilter(EpdmAnalysisLogEnum.creatorid.s(),"=",logCfg.get("creatorid")));
		    		// 查询日志主键，用于更新处理
		    		DynamicObject object = QueryServiceHelper.queryOne(EpdmAnalysisLogEnum.getFormId(), "id",new QFilter[] {filter});
		    		if(null != object && object.getLong("id")>0) {
		    			DynamicObject dy = QueryDesignerControlHelper.getAnalysisDy(analysis,pageId);
		    			DynamicObject dyLog = BusinessDataServiceHelper.loadSingle(
		    					object.getLong("id"), EpdmAnalysisLogEnum.getFormId());
		    			dyLog.set(EpdmAnalysisLogEnum.errlog.s(), errLog);
		    			dyLog.set(EpdmAnalysisLogEnum.exportstatus.s(), status);
		    			// 标记导出类型任务
		    			dyLog.set(EpdmAnalysisLogEnum.isexport.s(), true);
		    			if(null != dy) {
		    				dyLog.set(EpdmAnalysisLogEnum.aname.s(), dy.get("name"));
		    				dyLog.set(EpdmAnalysisLogEnum.anumber.s(), dy.get("number"));
		    			}
		    			// Status-only calls pass a null filename and leave resfile untouched.
		    			if(!kd.epm.epbs.common.util.StringUtils.isEmpty(filename)) {
		    				// 将导出的文件及时间戳拼接存储
		    				String resFile = dyLog.getString(EpdmAnalysisLogEnum.resfile.s());
		    				if(kd.epm.epbs.common.util.StringUtils.isEmpty(resFile)) {
		    					resFile = filename + "|" + System.currentTimeMillis() + "|" + url;
		    				}else {
		    					// Newest entry first, comma-separated, e.g. "A_1.csv|5|u1" in
		    					// front of the older "A_0.csv|3|u0".
		    					resFile = filename + "|" + System.currentTimeMillis() + "|" + url + "," + resFile;
		    				}
		    				dyLog.set(EpdmAnalysisLogEnum.resfile.s(), resFile);
		    			}
		    			SaveServiceHelper.save(new DynamicObject[] {dyLog});
		    		}

				}
			}
		}catch(Exception e) {
			log.error(e.getMessage(),e);
		}
	}
    
	// 解决默认导出数据科学计数法问题
	private static String getFormatValue(Object value,String precision) {
		// Dates become "yyyy-MM-dd HH:mm:ss". BigDecimal, Double and Float go through
		// DecimalFormat with fixed decimals. Integers and other values fall through to D.s
		// unchanged.
		String stylekey = null;
		if (value instanceof BigDecimal) {
			BigDecimal dec = (BigDecimal) value;
			if (dec.scale() <= 10) {
				stylekey = "decimal";
			} else {
				stylekey = "bigdecimal";
			}
		} else if (value instanceof Double || value instanceof Float) {
			stylekey = "decimal";
		}else if (value instanceof Date) {
			return D.format((Date)value,"yyyy-MM-dd HH:mm:ss");
		}
		String val = D.s(value);
		// 带千分位分隔符的数值文本特殊处理
		if(null == stylekey && value instanceof String && !kd.epm.epbs.common.util.StringUtils.isEmpty(val)
				&& val.matches("-?\\d{1,3}(,\\d{3})+(\\.\\d+)?")) {
			String number = val.replace(",", "");
			if(isDecimal(number)) {
				val = number;
				stylekey = "bigdecimal";
			}
		}
		if (null != stylekey) {
			DecimalFormat df;
			switch (stylekey) {
			case "decimal":
				if (kd.epm.epbs.common.util.StringUtils.isEmpty(precision)) {
					df = new DecimalFormat("#0.0000000000");
				} else {
					// Only the part from the last '#' is kept, e.g. "#,##0.00" becomes "#0.00",
					// which drops grouping commas that would split CSV fields. A pattern without
					// '#' is used as is.
					int pos = precision.lastIndexOf("#");
					if(pos >= 0) {
						precision = precision.substring(pos);
					}
					df = new DecimalFormat(precision);
				}
				return df.format(new BigDecimal(val));
			case "bigdecimal":
				if (kd.epm.epbs.common.util.StringUtils.isEmpty(precision)) {
					df = new DecimalFormat("#0.000000000000000");
				} else {
					int pos = precision.lastIndexOf("#");
					if(pos >= 0) {
						precision = precision.substring(pos);
					}
					df = new DecimalFormat(precision);
				}
				return df.format(new BigDecimal(val));
			default:
				break;
			}
		}
		return val;
	}
	
    /**
     * Commas are already turned into two spaces, so quoting is needed only for quotes and line
     * breaks. Quotes are doubled, e.g. He said "hi" becomes "He said ""hi""".
     */
    private static String toCsvField(String val) {
        String s = val.replace(",", "  ");
        if (s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            s = "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * Reports whether BigDecimal can parse the string, so new BigDecimal(val) in getFormatValue
     * won't throw.
     */
    private static boolean isDecimal(String str) {
        try {
            new BigDecimal(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
