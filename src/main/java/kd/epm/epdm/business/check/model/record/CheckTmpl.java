/*
 * Models a check plan. It holds the plan's identity and owning scene, the dimensions to check, the
 * check type, the fields that hold the own organization, counterpart organization and business
 * date, an enabled flag, a catalog, and an ordered list of entries. Each Entry holds an account
 * set and the amount fields to compare for those accounts, and getAllAccountNums merges the
 * account sets of all entries. EMPTY_DATA is a shared not-found marker that CheckContext
 * recognizes by identity.
 */
package kd.epm.epdm.business.check.model.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;

/**
 * 对账方案：核对维度、本方/对方组织字段及按科目配置的核对分录
 */
public class CheckTmpl implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Built with the defaults, so it has id 0, status false, a null checktype and no entries.
     */
    public static final CheckTmpl EMPTY_DATA = new CheckTmpl();

    /**
     * Starts at 0L rather than null, so an unset plan, EMPTY_DATA included, reports id 0.
     */
    private Long id = 0L;
    private LocaleString name;
    private String number;
    private Long scenarioId;
    /**
     * setCheckdims replaces this list, so after that call the list's type is whatever the caller
     * passed.
     */
    private List<String> checkdims = new LinkedList<>();
    private CheckTmplTypeEnum checktype;
    private String myEntityField;
    private String opEntityField;
    private String bizDateField;
    /**
     * False by default, which CheckContext.init reports as a disabled plan.
     */
    private boolean status;
    private Long catalogId;
    private String catalogNum;
    /**
     * Final with no setter, so entries are added through the list that getEntries returns.
     */
    private final List<Entry> entries = new ArrayList<>(8);

    /**
     * 所有分录配置的科目编码
     */
    public Set<String> getAllAccountNums() {
        // The LinkedHashSet keeps first-seen order across entries and drops duplicates. For
        // example, entries holding {1001, 1002} and {1002, 2001} yield three accounts. Order
        // within one entry follows that entry's set, and the default HashSet has no fixed order.
        Set<String> accounts = new LinkedHashSet<>(16);
        entries.forEach(entry -> accounts.addAll(entry.getAccounts()));
        return accounts;
    }

    /**
     * 现金流量核对
     */
    public boolean isCashFlowCheck() {
        // The enum is compared by identity, so a null checktype gives false.
        return checktype == CheckTmplTypeEnum.cash;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public List<String> getCheckdims() {
        return checkdims;
    }

    public void setCheckdims(List<String> checkdims) {
        this.checkdims = checkdims;
    }

    public CheckTmplTypeEnum getChecktype() {
        return checktype;
    }

    public void setChecktype(CheckTmplTypeEnum checktype) {
        this.checktype = checktype;
    }

    public String getMyEntityField() {
        return myEntityField;
    }

    public void setMyEntityField(String myEntityField) {
        this.myEntityField = myEntityField;
    }

    public String getOpEntityField() {
        return opEntityField;
    }

    public void setOpEntityField(String opEntityField) {
        this.opEntityField = opEntityField;
    }

    public String getBizDateField() {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField) {
        this.bizDateField = bizDateField;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(Long catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogNum() {
        return catalogNum;
    }

    public void setCatalogNum(String catalogNum) {
        this.catalogNum = catalogNum;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * 对账方案分录：科目范围与核对金额字段
     */
    public static class Entry implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long entryId;
        private int seq;
        private String entrymyop;
        private String tag;
        /**
         * Both collections start empty but can be replaced through their setters.
         * getAllAccountNums reads whatever account set an entry holds at call time.
         */
        private List<String> checkAmountFields = new ArrayList<>(4);
        private Set<String> accounts = new HashSet<>(16);

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getEntrymyop() {
            return entrymyop;
        }

        public void setEntrymyop(String entrymyop) {
            this.entrymyop = entrymyop;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public List<String> getCheckAmountFields() {
            return checkAmountFields;
        }

        public void setCheckAmountFields(List<String> checkAmountFields) {
            this.checkAmountFields = checkAmountFields;
        }

        public Set<String> getAccounts() {
            return accounts;
        }

        public void setAccounts(Set<String> accounts) {
            this.accounts = accounts;
        }
    }
}
