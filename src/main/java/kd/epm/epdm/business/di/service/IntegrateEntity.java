/*
 * Serializable holder of one integration run's selection: model, business model and scheme each as
 * a long/string pair; year, period, org and other target dimensions as maps of string lists; plus
 * a batch number, an app string and free-form custom parameters. Every field is set and read
 * through plain accessors with no checks, so all fields except customParams and app start as null.
 */
package kd.epm.epdm.business.di.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

public class IntegrateEntity implements Serializable {

    private Pair<Long,String> model;
    private Pair<Long,String> busModel;
    private Pair<Long,String> scheme;
    private Map<String, List<String>> year;
    private Map<String, List<String>> period;
    private Map<String, List<String>> org;
    private Map<String,List<String>> otherTarDim;
    //批次号
    private String batNo;
    //自定义参数
    private Map<String,Object> customParams = new HashMap<>();

    /**
     * Starts as an empty string rather than null.
     */
    private String app = "";

    public Map<String, List<String>> getYear() {
        return year;
    }

    public void setYear(Map<String, List<String>> year) {
        this.year = year;
    }

    public Map<String, List<String>> getPeriod() {
        return period;
    }

    public void setPeriod(Map<String, List<String>> period) {
        this.period = period;
    }

    public Map<String, List<String>> getOrg() {
            return org;
        }

        public void setOrg(Map<String, List<String>> org) {
            this.org = org;
        }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getBusModel() {
        return busModel;
    }

    public void setBusModel(Pair<Long, String> busModel) {
        this.busModel = busModel;
    }

    public Pair<Long, String> getScheme() {
        return scheme;
    }

    public void setScheme(Pair<Long, String> scheme) {
        this.scheme = scheme;
    }

    public String getBatNo() {
        return batNo;
    }

    public void setBatNo(String batNo) {
        this.batNo = batNo;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * Replaces the map outright; after passing null, getCustomParam throws NullPointerException.
     */
    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    /**
     * Casts the stored value to whatever type the caller assigns it to without checking, so a
     * mismatch shows up as a ClassCastException at the caller, and a missing key yields null.
     */
    public <T> T getCustomParam(String key){
        return (T)customParams.get(key);
    }

    public Map<String, List<String>> getOtherTarDim() {
        return otherTarDim;
    }

    public void setOtherTarDim(Map<String, List<String>> otherTarDim) {
        this.otherTarDim = otherTarDim;
    }
}
