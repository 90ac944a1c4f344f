// Stand-in for the EPM base module's AuthSetBeanCache: the data permission sets of a model (epbs_permset) that apply to the current user: model, biznum (business entity), dims (comma-separated entity numbers), users (comma-separated user ids, empty for everyone), enable.
package kd.epm.epbs.common.cache.permset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;

public class AuthSetBeanCache {

    private final Long modelId;

    public AuthSetBeanCache(Long modelId) {
        this.modelId = modelId;
    }

    /** The enabled permission sets of the model on this business entity that apply to the current user. */
    public Collection<MatchPermSetItem> hitBiz(String bizNum) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("biznum", "=", bizNum));
        List<MatchPermSetItem> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_permset", "id,biznum,dims,users,enable", new QFilter[]{filter})) {
            if (row.getBoolean("enable") && appliesToCurrentUser(row.getString("users"))) {
                items.add(new MatchPermSetItem(row.getLong("id"), bizNum, split(row.getString("dims"))));
            }
        }
        return items;
    }

    /** Whether a comma-separated list of user ids names the current user (an empty list names everyone). */
    protected static boolean appliesToCurrentUser(String users) {
        List<String> ids = split(users);
        return ids.isEmpty() || ids.contains(String.valueOf(RequestContext.get().getCurrUserId()));
    }

    protected static List<String> split(String csv) {
        return csv == null ? new ArrayList<>() : Arrays.stream(csv.split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
