/*
 * Holds the run setup for a collection task: the task id, a list of run parameters and a remark.
 * listToParams turns parameter rows, given as maps keyed number, name, type, value and desc, into
 * Param objects. It returns the new list without storing it, so a caller that wants the list kept
 * must pass it to setParams.
 */
package kd.epm.epdm.business.etl.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 采集任务的运行配置：任务、运行参数与备注
 */
public class RunningConfig {

    private long taskId;
    /**
     * Starts as an empty list, so getParams returns null only after setParams(null).
     */
    private List<Param> params = new ArrayList<>(8);
    private String remark;

    /**
     * 参数配置（number/name/type/value/desc）转为运行参数
     */
    public List<Param> listToParams(List<Map<String, Object>> list) {
        // A null input list yields an empty list, never null.
        List<Param> result = new ArrayList<>(list == null ? 0 : list.size());
        if (list != null) {
            for (Map<String, Object> map : list) {
                Param param = new Param();
                // A missing key gives null; any other value is stored through toString, so an
                // Integer 5 becomes "5".
                param.setNumber(toStr(map.get("number")));
                param.setName(toStr(map.get("name")));
                param.setType(toStr(map.get("type")));
                param.setValue(toStr(map.get("value")));
                param.setDesc(toStr(map.get("desc")));
                result.add(param);
            }
        }
        return result;
    }

    private static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 运行参数
     */
    public static class Param {
        private String number;
        private String name;
        private String type;
        private String value;
        private String desc;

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

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
}
