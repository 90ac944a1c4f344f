/*
 * Serializable bean carrying a storage plan for a combined model: identity, execution mode,
 * storage type, variable and design JSON, run and deploy status, the owning model id, and the
 * schedule parts. Every value is a string except linkmodelid, and none is parsed or validated
 * here. Codes such as act "1"/"2" and depstatus "3" must therefore be set and compared as exact
 * text.
 */
package kd.epm.epdm.common.integratedmode;

import java.io.Serializable;

/**
 * 组合模型的存储方案（epdm_undm_task）：执行方式、调度时间、设计内容与变量
 */
public class EPDM_UNDM_TASK implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 编码 */
    private String number;
    /** 名称 */
    private String name;
    /** 执行方式：1 按计划，2 执行一次 */
    private String act;
    /** 存储方式 */
    private String type;
    /** 变量配置（JSON） */
    private String varcfg;
    /** 运行状态 */
    private String runstatus;
    /** 部署状态，3 为已部署 */
    private String depstatus;
    /** 设计内容（JSON） */
    private String content;
    /** 所属组合模型 */
    private Long linkmodelid;
    /**
     * The schedule parts from month through minute are kept as separate text values; this bean
     * does not combine them into the schedule field.
     */
    private String month;
    private String week;
    private String day;
    private String hour;
    private String minute;
    /** 调度计划 */
    private String schedule;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAct() {
        return act;
    }

    /**
     * Stores the code without checking that it is one of the two documented values.
     */
    public void setAct(String act) {
        this.act = act;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVarcfg() {
        return varcfg;
    }

    public void setVarcfg(String varcfg) {
        this.varcfg = varcfg;
    }

    public String getRunstatus() {
        return runstatus;
    }

    public void setRunstatus(String runstatus) {
        this.runstatus = runstatus;
    }

    public String getDepstatus() {
        return depstatus;
    }

    /**
     * The deployed value is the string "3"; comparing it with an Integer 3 through equals would
     * not match.
     */
    public void setDepstatus(String depstatus) {
        this.depstatus = depstatus;
    }

    public String getContent() {
        return content;
    }

    /**
     * Holds the design content JSON as raw text; no parsing happens on set or get.
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * This is a boxed Long, so it is null until set; unboxing an unset value throws
     * NullPointerException.
     */
    public Long getLinkmodelid() {
        return linkmodelid;
    }

    public void setLinkmodelid(Long linkmodelid) {
        this.linkmodelid = linkmodelid;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }
}
