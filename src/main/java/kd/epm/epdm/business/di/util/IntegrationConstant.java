/*
 * Holds shared string keys for the integration module: form and entity identifiers, parameter
 * names for limits and switches, entry markers, data-source keys, and one database route. Nothing
 * here is computed; callers compare against or look up by these values, so changing any string
 * changes which form, entity or parameter they reach.
 */
package kd.epm.epdm.business.di.util;

import kd.bos.db.DBRoute;

public class IntegrationConstant {

    public final static String SPENDTIMEMESSAGE = "spendTimeMessage";

    public final static String AT_SIGN = "@";

    public static final String TAG_STAR = "*";



    public static final String TAG_IGNORE = "IGNORE";

    public static final String SCRIPT_PARAM_ERROR = "fi.bcm.scriptParamError";

    /**
     * Three related keys that differ only in their target, source and target-default suffixes;
     * unlike the identifiers below they carry no epdm_ prefix.
     */
    public static final String DIMMAP_TARG_ENTRY = "isdimmaptargentry";

    public static final String DIMMAP_SRC_ENTRY = "isdimmapsrcentry";

    public static final String DIMMAP_TARG_DEF_ENTRY = "isdimmaptargdefval";


    /**
     * A single DBRoute instance built once at class load and shared by every caller that routes to
     * EPM.EPDM.
     */
    public static final DBRoute EPMDDBROUTE = new DBRoute("EPM.EPDM");


    //单据ID
    public static final String FORM_DI_BATCHSTATUS = "epdm_dibatchstatus";

    /**
     * Identifiers from here on share the epdm_di prefix that groups this module's integration
     * forms.
     */
    public static final String FORM_ISGROUPMAP = "epdm_digroupmap";

    public static final String FORM_ISDIMMAP = "epdm_didimmap";

    public static final String FORM_ISSCHEME = "epdm_discheme";

    public static final String FORM_ISBASEENTLIST = "epdm_dibaseentlist";


    public static final String FORM_DI_TABLEROUTE = "epdm_ditableroute";

    public static final String FORM_ISSCHEMEEXECUTEREC = "epdm_dischemeexecuterec";


    /**
     * The constant name says collect log, but the value it carries is epdm_dischemeexecutelog, so
     * search by value when tracing where this form is used.
     */
    public static final String FORM_DI_SCHEMECOLLECTLOG = "epdm_dischemeexecutelog";

    public static final String FORM_DI_MAPPINGTRACE = "epdm_dimappingtrace";


    public static final String FORM_ISPRODUCT = "epdm_diproduct";

    /**
     * 数据追溯表
     */
    public final static String BCM_ISDATATRACE_FROM =  "epdm_didatatracefrom";

    /**
     * Differs from the trace table above only by the trailing x in its value.
     */
    public final static String BCM_ISDATATRACE_FROMX =  "epdm_didatatracefromx";

    /**
     * 集成方式
     **/
    public static final String FORM_DI_IMPORTMODE = "epdm_diimportmode";


    /**
     * 清空数据链配置
     */
    public static final String FORM_DI_CLEARDATACONFIG = "epdm_dicleardataconfig";


    /**
     * 执行明细
     */
    public static final String FORM_DI_EXECUTEDETAIL = "epdm_diexecutedetail";

    /**
     * 映射明细
     */

    public static final String FORM_DI_MAPPINGDETAIL = "epdm_dimappingdetail";
    /**
     * 成员映射 数据链使用
     */

    public static final String FORM_DI_MEMBERMAPPING = "epdm_dimembermapping";

    /**
     * 源数据选择器
     */
    public static final String FORM_DI_SRCRANGE = "epdm_disrcrange";

    /**
     * 成员映射类型
     */
    public static final String FORM_DI_MEMBERMAP_TYPE = "epdm_dimembermaptype";

    /**
     * 成员映射定义
     */
    public static final String FORM_DI_MEMBERMAP = "epdm_dimembermap";

    /**
     * 成员映射导入开始界面
     */
    public static final String FORM_DI_MEMBERIMPORTSTART = "epdm_dimemberimportstart";

    /**
     * 成员映射导入提示界面
     */
    public static final String FORM_DI_MEMBMAPIMPORTTIP = "epdm_dimembmapimporttip";


    /**
     * 成员映射执行明细单
     */

    public static final String FORM_DI_MEMBMAPIMPDETAIL = "epdm_dimembmapimpdetail";


    /**
     * 成员映射历史
     */
    public static final String FORM_DI_MEMBERMAP_HIS = "epdm_dimembermap_his";


    /**
     * 成员映射 导入比较
     */
    public static final String FORM_DI_MEMBERMAP_COMPARE = "epdm_dimembermap_compare";





    /**
     * 集成查询数量上限参数
     */
    public final static String INTEGRATION_MAX_SIZE = "DIIntegrationMaxSize";


    /*
     * 集成执行内存大小设置
     */
    public final static String OUTPUT_MAX_SIZE = "DIOutputMaxSize";


    /**
     * Values in this block are parameter names, used as lookup keys rather than as the settings
     * themselves.
     */
    public final static String MQ_MESSAGE_RECORD_SIZE = "EpdmDIMqMsgRecordSize";


    /**
     * 是否区分零值和空值
     */
    public final static String ISDISTINGUISH0ANDNULL = "DIisDistinguish0AndNull";


    /**
     * 是否不生成映射追溯表记录
     */
    public final static String DI_NOTWRITEMAPPINGTRACE = "DInotWriteMappingTrace";

    /**
     * 数据追溯保存数量
     */
    public final static String DATATRACE_SAVE_SIZE = "DIDataTraceSaveSize";



    /**
     * Like its neighbours, only a parameter key string, not a field value.
     */
    public final static String DI_DECLAREYTD_FIELD = "DIDeclareYTDfield";

    /**
     * 是否启用数据追溯
     */
    public final static String IS_OPEN_DATATRACE = "DIisOpenDataTrace";

    /**
     * 报表集成执行明细批量写入条数
     */
    public final static String INTEGRATION_LINE_SIZE = "DIIntegrationLineSize";


    /**
     * Parameter key naming the retention time of trace data.
     */
    public final static String DITRACEDATA_RETENTIONTIME = "DITraceDataRetentiontime";



    /**
     * Data-source keys share the ds_ prefix and equal their constant names in lowercase, which
     * makes a value easy to map back to its constant.
     */
    public final static String KEY_DS_ACCOUNT = "ds_account";

    public final static String KEY_DS_ACCOUNTTABLE = "ds_accounttable";

    public final static String KEY_DS_ASSTACCOUNT = "ds_asstaccount";

    public final static String KEY_DS_ASSTACT = "ds_asstact";

    public final static String KEY_DS_ASSTACTTYPE =  "ds_asstacttype";

    public final static String KEY_DS_CHANGETYPE = "ds_changetype";

    public final static String KEY_DS_CUSTOMER =  "ds_customer";

    public final static String KEY_DS_SUPPLIER = "ds_supplier";



}
