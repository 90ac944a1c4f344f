/*
 * Top-level request object whose annotated fields Jackson maps to snake_case keys, with the nested
 * data flow under the key DataWeaver.DataFlow. It holds run limits, retry settings, notice queues
 * and topics, parameter and connector references, notices and callbacks. The constructor fixes the
 * catalog, and every other value is filled through setters.
 */
package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.Notice;
import kd.epm.epdm.business.etl.vo.iscx.node.StatusCallback;

public class IscxRequest extends Base {
    @JsonProperty("event_type")
    private String eventType;
    /**
     * Primitive int settings read 0 until set and cannot hold null.
     */
    @JsonProperty("max_threads")
    private int maxThreads;
    @JsonProperty("work_area_size")
    private int workAreaSize;
    /**
     * Has no JsonProperty, so Jackson uses the field name checkpoint as its key.
     */
    private int checkpoint;
    @JsonProperty("max_retry_times")
    private int maxRetryTimes;
    /**
     * Held as text, unlike the int retry count.
     */
    @JsonProperty("retry_interval")
    private String retryInterval;

    /**
     * Start and end notices each have a queue name and a topic, and each is set on its own.
     */
    @JsonProperty("start_notice_mq")
    private String startNoticeMq;

    @JsonProperty("end_notice_mq")
    private String endNoticeMq;

    @JsonProperty("start_mq_topic")
    private String startMqTopic;

    @JsonProperty("end_mq_topic")
    private String endMqTopic;

    @JsonProperty("log_level")
    private String logLevel;
    /**
     * The Java name param differs from the key params_ref. Jackson ties this field to getParam and
     * setParam through the shared name param, so renaming only the field or only the accessors
     * would split it into two JSON properties.
     */
    @JsonProperty("params_ref")
    private Map<String, String> param;
    @JsonProperty("connector_ref")
    private Map<String, String> connectorRef;
    /**
     * Success and error notices are separate objects of the same Notice type.
     */
    @JsonProperty("success_notice")
    private Notice successNotice;
    @JsonProperty("error_notice")
    private Notice errorNotice;
    /**
     * Has no annotation, so the key is callback, unlike callbackFunction below, which is renamed
     * to callback_function.
     */
    private StatusCallback callback;
    @JsonProperty("callback_function")
    private Map<String, String> callbackFunction;
    /**
     * The key contains a dot and is taken literally as one property name, not as a path.
     */
    @JsonProperty("DataWeaver.DataFlow")
    private DataFlow dataFlow;

    /**
     * Fixes the catalog passed to the superclass to Other; Jackson can use this no-argument
     * constructor when reading.
     */
    public IscxRequest() {
        super(CatalogEnum.Other);
    }

    public Notice getSuccessNotice() {
        return successNotice;
    }

    public void setSuccessNotice(Notice successNotice) {
        this.successNotice = successNotice;
    }

    public Notice getErrorNotice() {
        return errorNotice;
    }

    public void setErrorNotice(Notice errorNotice) {
        this.errorNotice = errorNotice;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getWorkAreaSize() {
        return workAreaSize;
    }

    public void setWorkAreaSize(int workAreaSize) {
        this.workAreaSize = workAreaSize;
    }

    public int getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(int checkpoint) {
        this.checkpoint = checkpoint;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public String getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(String retryInterval) {
        this.retryInterval = retryInterval;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }

    public Map<String, String> getConnectorRef() {
        return connectorRef;
    }

    public void setConnectorRef(Map<String, String> connectorRef) {
        this.connectorRef = connectorRef;
    }

    public DataFlow getDataFlow() {
        return dataFlow;
    }

    public void setDataFlow(DataFlow dataFlow) {
        this.dataFlow = dataFlow;
    }

    public StatusCallback getCallback() {
        return callback;
    }

    public void setCallback(StatusCallback callback) {
        this.callback = callback;
    }

    public Map<String, String> getCallbackFunction() {
        return callbackFunction;
    }

    public void setCallbackFunction(Map<String, String> callbackFunction) {
        this.callbackFunction = callbackFunction;
    }

    public String getStartNoticeMq() {
        return startNoticeMq;
    }

    public void setStartNoticeMq(String startNoticeMq) {
        this.startNoticeMq = startNoticeMq;
    }

    public String getEndNoticeMq() {
        return endNoticeMq;
    }

    public void setEndNoticeMq(String endNoticeMq) {
        this.endNoticeMq = endNoticeMq;
    }

    public String getStartMqTopic() {
        return startMqTopic;
    }

    public void setStartMqTopic(String startMqTopic) {
        this.startMqTopic = startMqTopic;
    }

    public String getEndMqTopic() {
        return endMqTopic;
    }

    public void setEndMqTopic(String endMqTopic) {
        this.endMqTopic = endMqTopic;
    }
}
