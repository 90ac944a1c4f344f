/*
 * Carries the parameters of a reconciliation or balance run: the scene, the period, the check
 * plans, and the lists of own and counterpart organizations, each item an id/number pair. The
 * lists start empty, but the three-argument constructor and the setters store whatever list they
 * are given, including null.
 */
package kd.epm.epdm.business.check.model.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.util.Pair;

/**
 * 对账/余额计算参数：情景、期间、对账方案与本方、对方组织
 */
public class CheckParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long, String> checkScenario;
    private Pair<Long, String> period;
    private List<Pair<Long, String>> checkTmplList = new ArrayList<>(4);
    private List<Pair<Long, String>> myOrgList = new ArrayList<>(16);
    private List<Pair<Long, String>> opOrgList = new ArrayList<>(16);

    public CheckParam() {
    }

    public CheckParam(Pair<Long, String> checkScenario, Pair<Long, String> period, List<Pair<Long, String>> checkTmplList) {
        this.checkScenario = checkScenario;
        this.period = period;
        this.checkTmplList = checkTmplList;
    }

    /**
     * 复制参数，组织列表另起，便于按组织对拆分执行
     */
    public CheckParam getCopyParam() {
        // The three lists are copied, so a split run can narrow its organizations without touching
        // the source. The scenario and period pairs are shared rather than copied. A null list
        // makes the ArrayList copy throw a NullPointerException.
        CheckParam copy = new CheckParam(checkScenario, period, new ArrayList<>(checkTmplList));
        copy.setMyOrgList(new ArrayList<>(myOrgList));
        copy.setOpOrgList(new ArrayList<>(opOrgList));
        return copy;
    }

    public Pair<Long, String> getCheckScenario() {
        return checkScenario;
    }

    public void setCheckScenario(Pair<Long, String> checkScenario) {
        this.checkScenario = checkScenario;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public List<Pair<Long, String>> getCheckTmplList() {
        return checkTmplList;
    }

    public void setCheckTmplList(List<Pair<Long, String>> checkTmplList) {
        this.checkTmplList = checkTmplList;
    }

    public List<Pair<Long, String>> getMyOrgList() {
        // Returns the live list, so edits through it change this parameter object.
        return myOrgList;
    }

    public void setMyOrgList(List<Pair<Long, String>> myOrgList) {
        this.myOrgList = myOrgList;
    }

    public List<Pair<Long, String>> getOpOrgList() {
        return opOrgList;
    }

    public void setOpOrgList(List<Pair<Long, String>> opOrgList) {
        this.opOrgList = opOrgList;
    }
}
