/*
 * Range subtype for a dimension member, tagged MemberRange in JSON. It holds the member's id,
 * number and name, an int scope, and a flag that defaults to member.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * 维度成员范围：成员及其取值范围（见 RangeEnum）
 */
@JsonTypeName(value = "MemberRange")
public class MemberRange extends Range {

    private Long memberId;
    private String memberNumber;
    private String memberName;
    private int scope;
    // 成员(true)或属性值(false)
    private boolean member = true;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    @Override
    public String getShowStr() {
        // Unlike the parent, this ignores compare and value. It shows the name when one is
        // present, otherwise the number, otherwise "". For example, an empty name with number
        // "A01" shows "A01".
        return memberName == null || memberName.isEmpty() ? (memberNumber == null ? "" : memberNumber) : memberName;
    }
}
