// Stand-in for the EPBS base module's Header: one column of an import/export sheet (key, shown name, comment).
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;

public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Key of the column (field number). */
    private String columnNum;
    /** Text shown in the header row. */
    private String name;
    /** Hint attached to the header cell. */
    private String comment;

    public Header() {
    }

    /** A column shown as {@code name} whose key is {@code columnNum}. */
    public Header(String name, String columnNum) {
        this.name = name;
        this.columnNum = columnNum;
    }

    /** A column keyed {@code columnNum}, shown as {@code name}, with a hint. */
    public Header(String columnNum, String name, String comment) {
        this.columnNum = columnNum;
        this.name = name;
        this.comment = comment;
    }

    public String getColumnNum() {
        return columnNum;
    }

    public void setColumnNum(String columnNum) {
        this.columnNum = columnNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
