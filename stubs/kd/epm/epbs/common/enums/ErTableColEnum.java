// Stand-in for the EPM base module's ErTableColEnum: the system columns of a data model table, with their descriptions.
package kd.epm.epbs.common.enums;

public enum ErTableColEnum {
    ID("fid", "主键"),
    BATCHNO("fbatchno", "批次号"),
    COLLECTTASK("fcollecttask", "采集任务"),
    CREATOR("fcreatorid", "创建人"),
    CREATETIME("fcreatetime", "创建时间"),
    MODIFIER("fmodifierid", "修改人"),
    MODIFYTIME("fmodifytime", "修改时间");

    private final String code;
    private final String desc;

    ErTableColEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
