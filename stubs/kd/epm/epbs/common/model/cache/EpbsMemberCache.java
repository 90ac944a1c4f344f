// Stand-in for the EPM base module's EpbsMemberCache: the member tree of one dimension of a model (epbs_member).
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

public class EpbsMemberCache {

    private final Map<Long, MemberBean> byId = new LinkedHashMap<>();
    private final Map<String, MemberBean> byNumber = new LinkedHashMap<>();

    private EpbsMemberCache(List<MemberBean> members) {
        MemberBean.link(members);
        members.forEach(m -> {
            byId.put(m.getId(), m);
            byNumber.put(m.getNumber(), m);
        });
    }

    /** The members of a dimension of a model, as stored now, in their order (dseq). */
    public static EpbsMemberCache load(Long modelId, DimensionBean dimension) {
        List<MemberBean> members = new ArrayList<>();
        if (dimension != null) {
            QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimension.getId()));
            QueryServiceHelper.query("epbs_member", "id,number,name,parent,dseq", new QFilter[]{filter}, "dseq")
                    .forEach(r -> members.add(new MemberBean(r.getLong("id"), r.getString("number"), r.getString("name"),
                            r.getLong("parent"))));
        }
        return new EpbsMemberCache(members);
    }

    public MemberBean getMember(Long id) {
        return id == null ? null : byId.get(id);
    }

    public MemberBean getMember(String number) {
        return number == null ? null : byNumber.get(number);
    }

    /** The members of a range around a member; empty when the member is unknown. */
    public List<MemberBean> getMembers(Long memberId, RangeEnum range) {
        List<MemberBean> members = new ArrayList<>();
        range.getIter().get(getMember(memberId), members::add);
        return members;
    }
}
