/*
 * Per-dimension part of an OLAP quota query: the id, number, name and type of the dimension, plus
 * the members it includes and excludes. The members are kept both as OlapDetailDimMember lists and
 * as sets of member-number strings, and the setters do not keep the two forms in step. The two
 * static helpers turn a member list into a set of ids or into a map from id to scope.
 */
package kd.epm.epdm.business.quota.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epbs.common.cache.model.Member;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 指标明细-维度信息
 *
 */
public class OlapDetailDim implements Serializable {

    /**
     * 维度id
     */
    private Long dimId;
    /**
     * 维度标识
     */
    private String dimNumber;
    /**
     * 维度名称
     */
    private String dimName;
    /**
     * 维度类型
     */
    private String dimType;
    /**
     * 包含的成员
     */
    private List<OlapDetailDimMember> includeMembers;
    /**
     * 排除的成员
     */
    private List<OlapDetailDimMember> excludeMembers;
    /**
     * 包含的成员编码
     */
    private Set<String> incMemNums;
    /**
     * 排除的成员编码
     */
    private Set<String> excMemNums;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public List<OlapDetailDimMember> getIncludeMembers() {
        return includeMembers;
    }

    public void setIncludeMembers(List<OlapDetailDimMember> includeMembers) {
        this.includeMembers = includeMembers;
    }

    public List<OlapDetailDimMember> getExcludeMembers() {
        return excludeMembers;
    }

    public void setExcludeMembers(List<OlapDetailDimMember> excludeMembers) {
        this.excludeMembers = excludeMembers;
    }

    /**
     * Collects each member's id into a Set, so duplicate ids become one entry. A null list gives
     * null rather than an empty set, and an empty list gives an empty set.
     */
    public static Set<Long> getNumberIds(List<OlapDetailDimMember> members) {
        return null != members ? members.stream().map(Member::getId).collect(Collectors.toSet()) : null;
    }

    /**
     * Builds a map from IDUtils.toString of each member id to that member's scope. When two
     * members produce the same key, the first scope is kept: ids 5 and 5 with scopes 1 and 3 give
     * one entry for 5 with scope 1. A null list gives null.
     */
    public static Map<String, Integer> getNumberIdsByScope(List<OlapDetailDimMember> members) {
        return null != members ? members.stream().collect(Collectors.toMap(e -> IDUtils.toString(e.getId()), OlapDetailDimMember::getScope, (v1, v2) -> v1)) : null;
    }

    public Set<String> getIncMemNums() {
        return incMemNums;
    }

    public void setIncMemNums(Set<String> incMemNums) {
        this.incMemNums = incMemNums;
    }

    public Set<String> getExcMemNums() {
        return excMemNums;
    }

    public void setExcMemNums(Set<String> excMemNums) {
        this.excMemNums = excMemNums;
    }
}
