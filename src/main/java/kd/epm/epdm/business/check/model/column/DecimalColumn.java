/*
 * A Column for numeric values that adds a decimal scale, 2 unless set, while its constructors
 * delegate to Column so the key defaults stay the same.
 */
package kd.epm.epdm.business.check.model.column;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 数值列：列过滤时的字符串值需转为数值
 */
public class DecimalColumn extends Column {

    private static final long serialVersionUID = 1L;

    // 精度
    private int scale = 2;

    public DecimalColumn() {
    }

    public DecimalColumn(String fieldKey, ILocaleString caption) {
        super(fieldKey, caption);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
