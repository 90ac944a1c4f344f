/*
 * Sorts a scheme's import fields into primary-key, candidate and ordinary lists, which are filled
 * through the add methods. Two flags set by the caller travel with the lists. getAllField merges
 * the three lists into a new list in the order ordinary, candidate, primary-key.
 */
package kd.epm.epdm.business.importscheme;

import java.util.ArrayList;
import java.util.List;

public class EPDMImportFieldGroup {
    /**
     * The lists are final, but their getters return the live lists, so adding through a getter
     * changes the group.
     */
    private final List<EPDMImportField> pkFieldList = new ArrayList<>(16);
    private final List<EPDMImportField> candidateFieldList = new ArrayList<>(16);
    private final List<EPDMImportField> fieldList = new ArrayList<>(16);

    //是否有唯一键
    private boolean pkInField;
    //候选业务主键生成成员长ID
    private boolean prKeyInCandidateFieldList;

    /**
     * 获取全部字段
     */
    public List<EPDMImportField> getAllField() {
        // The result is a fresh list, so editing it leaves the group unchanged, though the field
        // objects are shared. With 2 ordinary, 1 candidate and 1 key field, indexes 0 to 1 are
        // ordinary, 2 is candidate and 3 is the key.
        List<EPDMImportField> fields = new ArrayList<EPDMImportField>(fieldList);
        fields.addAll(candidateFieldList);
        fields.addAll(pkFieldList);
        return fields;
    }

    public List<EPDMImportField> getPkFieldList() {
        return pkFieldList;
    }
    public void addPkFieldList(EPDMImportField importField) {
        this.pkFieldList.add(importField);
    }

    public List<EPDMImportField> getCandidateFieldList() {
        return candidateFieldList;
    }

    public boolean isCandidateFieldListEmpty(){
        return candidateFieldList.isEmpty();
    }

    public void addCandidateFieldList(EPDMImportField importField) {
        this.candidateFieldList.add(importField);
    }

    public List<EPDMImportField> getFieldList() {
        return fieldList;
    }

    public void addFieldList(EPDMImportField importField) {
        this.fieldList.add(importField);
    }


    public boolean isPkInField() {
        return pkInField;
    }

    /**
     * Stored as given; nothing here derives it from the contents of pkFieldList.
     */
    public void setPkInField(boolean pkInField) {
        this.pkInField = pkInField;
    }

    public boolean isPrKeyInCandidateFieldList() {
        return prKeyInCandidateFieldList;
    }

    /**
     * Also set only by the caller, independently of candidateFieldList.
     */
    public void setPrKeyInCandidateFieldList(boolean prKeyInCandidateFieldList) {
        this.prKeyInCandidateFieldList = prKeyInCandidateFieldList;
    }

}
