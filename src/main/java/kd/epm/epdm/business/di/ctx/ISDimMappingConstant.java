/*
 * Holds the string keys used by dimension mapping: field and entry names read from the mapping
 * bill, the source-system codes agreed for the middle library, and special member markers. Each
 * value is the literal text used elsewhere, so renaming a constant is harmless but editing its
 * value is not.
 */
package kd.epm.epdm.business.di.ctx;

/*
 * 维度映射涉及的常量
 */
public class ISDimMappingConstant {
	
	/*
	 * 单据字段（字段后缀不能改动！！！）
	 */
	public static final String DIMMAP_TYPE = "mappedtype";  // 映射类型， 单据标识：ambem_dimmapbill
	public static final String SCHEME = "scheme";  // 方案
	public static final String TAG_DIM_DEF_VALUE = "tagdimdefvalue";  // 维度默认值
	public static final String SRC_DIM_DEF_VALUE = "srcdimdefvalue";  // 源维度默认值-中间库
	public static final String SRC_MEM_NUM = "srcmemnum";  // 源成员
	public static final String FIELD = "field";  // 映射字段，标识：ambem_fieldbasic
	/**
	 * The four entry keys below name child entry collections of the bill rather than single
	 * fields. Target and source default-value entries are kept as separate collections.
	 */
	public static final String DIMMAP_TARG_ENTRY = "isdimmaptargentry";  // 源字段-目标字段分录, 标识：ambem_dimmaptargentry
	public static final String DIMMAP_SRC_ENTRY = "isdimmapsrcentry";   // 维度映射字段-源字段分录, 标识：ambem_dimmapsrcentry
	public static final String DIMMAP_TARG_DEF_ENTRY = "isdimmaptargdefval";  // 目标维度默认值(orgnumberTgt,scenarioTgt ...)
	public static final String DIMMAP_SRC_DEF_ENTRY = "isdimmapsrcdefval";  // 源维度默认值(bookid,scenario ...)
	public static final String SRC_DIMENSION = "srcdimension";  // 源维度，EPM系统
	public static final String TAG_DIMENSION = "tagdimension";  //目标维度，aliasnum

	/*
	 * 中间库中映射类型的约定
	 */
	public static final String SRC_MIDLIB = "MIDLIB";       // 源系统：中间库；
	public static final String SRC_XEXTEND = "XEXTEND";   // 源系统：集成扩展；
	/**
	 * NGACC and NGACC-C are distinct codes that differ only by the -C suffix.
	 */
	public static final String SRC_NGACC = "NGACC";  // 源系统：NG核算；
    public static final String SRC_NGACC_C = "NGACC-C";  // 源系统-核算财务报表；
    public static final String SRC_JQ = "JQ";  // 源系统：金蝶全版本；
    public static final String SRC_JQONLINE = "JQONLINE";  // 源系统：公有云版本；
    public static final String SRC_EASACC = "EASACC";  // 源系统：EAS核算－账簿；
    public static final String SRC_EASREP = "EASREP";  // 源系统：EAS核算－报表；
    public static final String SRC_EXCEL = "EXCEL";  // 源系统："通用"->"通用文件"；
	public static final String SRC_NGBGMODEL = "NGBGMODEL";  //源系统NG预算模型
    public static final String SRC_NGCMMODEL = "NGCMMODEL";  //源系统NG成本模型
    public static final String SRC_NGFRMODEL = "NGFRMODEL";  //源系统NG财务报表
    	 
    /**
     * The markers are literal, case-sensitive text. The dollar sign and capital E in TAG_MYCOMPANY
     * are part of the value.
     */
    public static final String TAG_STAR = "*"; // 标记
    public static final String TAG_IGNORE = "IGNORE"; //IGNORE标记,任意值都可以
    public static final String TAG_MYCOMPANY = "$ECur"; //取全局变量中的公司

}
