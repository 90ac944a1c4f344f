/*
 * Builds, once at class load, a read-only map from each preset data model id to the fields the
 * system fills itself, each with a short description. It covers the voucher, balance and cashflow
 * models. All three have fid and fbatchno; voucher adds fpkeyid and balance adds fcurrencyid.
 */
package kd.epm.epdm.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;

/**
 * 采集任务
 */
public class EPDMETLTaskConstant {

    /**
     * 预置模型里由系统赋值的字段（字段编码 -> 说明），采集时不供选择映射
     */
    public static final Map<Long, Map<String, Object>> PRESET_DM_FIX_MAPPING;

    static {
        Map<Long, Map<String, Object>> mapping = new HashMap<>(4);
        // LinkedHashMap keeps insertion order, so callers that iterate the fields see fid first
        // and fbatchno last.
        Map<String, Object> voucher = new LinkedHashMap<>(4);
        voucher.put("fid", "id");
        voucher.put("fpkeyid", "voucher row id");
        voucher.put("fbatchno", "batch no");
        mapping.put(DataModelPresetEnum.T_EPM_VOUCHER.getId(), Collections.unmodifiableMap(voucher));
        Map<String, Object> balance = new LinkedHashMap<>(4);
        balance.put("fid", "id");
        balance.put("fcurrencyid", "currency id");
        balance.put("fbatchno", "batch no");
        mapping.put(DataModelPresetEnum.T_EPM_BALANCE.getId(), Collections.unmodifiableMap(balance));
        Map<String, Object> cashflow = new LinkedHashMap<>(2);
        cashflow.put("fid", "id");
        cashflow.put("fbatchno", "batch no");
        mapping.put(DataModelPresetEnum.T_EPM_CASHFLOW.getId(), Collections.unmodifiableMap(cashflow));
        // The outer map and every inner map are unmodifiable, so callers cannot alter this shared
        // constant.
        PRESET_DM_FIX_MAPPING = Collections.unmodifiableMap(mapping);
    }

    private EPDMETLTaskConstant() {
    }
}
