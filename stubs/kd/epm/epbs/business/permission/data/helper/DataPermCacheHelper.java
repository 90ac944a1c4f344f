// Stand-in for the EPBS data permission cache helper: the values each permission set grants (epbs_permset entry "values":
// memids and numbers comma-separated in the set's dimension order, write = read and write, else read only).
package kd.epm.epbs.business.permission.data.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class DataPermCacheHelper {

    /** Hands each matched set with its granted values to the visitor, until the visitor returns false. */
    public static void hitDataPerm(IPermContext context, Collection<MatchPermSetItem> items,
                                   BiFunction<MatchPermSetItem, List<DataPermTreeItem>, Boolean> visitor) {
        if (items == null || items.isEmpty()) {
            return;
        }
        Map<Long, DataPermTreeItem> trees = load(items);
        for (MatchPermSetItem item : items) {
            DataPermTreeItem tree = trees.getOrDefault(item.getPermSetId(), new DataPermTreeItem(item.getPermSetId()));
            if (!Boolean.TRUE.equals(visitor.apply(item, Collections.singletonList(tree)))) {
                return;
            }
        }
    }

    /** The ids of the context's business entity that its permission sets grant for the context's access type. */
    public static Set<Long> grantedIds(IPermContext context, Collection<MatchPermSetItem> items) {
        Set<Long> ids = new LinkedHashSet<>();
        DataPermTypeEnum type = context.getDataPermType();
        boolean writeOnly = type == DataPermTypeEnum.WRITE || type == DataPermTypeEnum.MANAGE;
        hitDataPerm(context, items, (item, trees) -> {
            int index = Math.max(0, item.getDims().indexOf(context.getBizNum()));
            for (DataPermTreeItem tree : trees) {
                List<DataPermValueItem> values = new ArrayList<>(tree.getWrite());
                if (!writeOnly) {
                    values.addAll(tree.getRead());
                }
                for (DataPermValueItem v : values) {
                    if (v.getMembs().length > index && v.getMembs()[index].getMemId() != null) {
                        ids.add(v.getMembs()[index].getMemId());
                    }
                }
            }
            return true;
        });
        return ids;
    }

    private static Map<Long, DataPermTreeItem> load(Collection<MatchPermSetItem> items) {
        List<Long> setIds = new ArrayList<>();
        items.forEach(i -> setIds.add(i.getPermSetId()));
        Map<Long, DataPermTreeItem> trees = new HashMap<>();
        for (DynamicObject set : BusinessDataServiceHelper.load("epbs_permset", "id,values", new QFilter[]{new QFilter("id", "in", setIds)})) {
            DataPermTreeItem tree = new DataPermTreeItem(set.getLong("id"));
            if (set.getDataEntityType().getProperties().containsKey("values")) {
                for (DynamicObject value : set.getDynamicObjectCollection("values")) {
                    List<String> ids = split(value.getString("memids"));
                    List<String> numbers = split(value.getString("numbers"));
                    DataPermMemItem[] membs = new DataPermMemItem[Math.max(ids.size(), numbers.size())];
                    for (int i = 0; i < membs.length; i++) {
                        Long id = i < ids.size() ? Long.valueOf(ids.get(i)) : null;
                        membs[i] = new DataPermMemItem(id, i < numbers.size() ? numbers.get(i) : null);
                    }
                    (value.getBoolean("write") ? tree.getWrite() : tree.getRead()).add(new DataPermValueItem(membs));
                }
            }
            trees.put(tree.getPermSetId(), tree);
        }
        return trees;
    }

    private static List<String> split(String csv) {
        List<String> list = new ArrayList<>();
        if (csv != null) {
            Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(list::add);
        }
        return list;
    }
}
