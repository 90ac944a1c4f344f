/*
 * Checks delete and disable operations on account organizations against references from period
 * settings (epml_periodsetting), found through the period utility. Each check returns a map from
 * entity to error message in input order, and entities with no problem are left out. Delete checks
 * every entity, while disable first reads the stored enable state and checks only orgs that are
 * currently enabled.
 */
package kd.epm.epdm.business.accountorg;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.period.PeriodUtilNew;

public class AccountOrgOpValidateHelper {

    public static AccountOrgOpValidateHelper get() {
        return new AccountOrgOpValidateHelper();
    }

    /**
     * Each entity is checked on its own with one reference lookup. The LinkedHashMap keeps
     * messages in the order the validator supplied the entities.
     */
    public LinkedHashMap<ExtendedDataEntity, String> deleteValidate(AbstractValidator validator) {
        ExtendedDataEntity[] entities = validator.getDataEntities();
        LinkedHashMap<ExtendedDataEntity, String> errorMsg = new LinkedHashMap<>(entities.length);
        String tipMsg = ResManager.loadKDString("“期间管理”引用了此数据，不能被删除。","AccountOrgOpValidateHelper_1", "epm-epml-business");
        for (ExtendedDataEntity entity : entities) {
            Optional<String> msg = isReferenced((Long) entity.getDataEntity().getPkValue(),tipMsg);
            if(msg.isPresent()){
                errorMsg.put(entity,msg.get());
            }
        }
        return errorMsg;
    }

    public LinkedHashMap<ExtendedDataEntity, String> disableValidate(AbstractValidator validator) {
        ExtendedDataEntity[] entities = validator.getDataEntities();
        LinkedHashMap<ExtendedDataEntity, String> errorMsg = new LinkedHashMap<>(entities.length);
        String tipMsg = ResManager.loadKDString("“期间管理”引用了此数据，不能被禁用。","AccountOrgOpValidateHelper_2", "epm-epml-business");
        // Ids are collected as Object because queryEnable takes a Collection of Object.
        List<Object> ids = Arrays.asList(entities).stream().map(e -> (Long)e.getDataEntity().getPkValue())
                .collect(Collectors.toList());
        // Reads all enable states in one query, using the entity type of the first entity, so an
        // empty entities array throws here.
        Map<Long, Boolean> enableMap = AccountOrgHelper.get().queryEnable(entities[0].getDataEntity().getDataEntityType()
                .getName(), ids);
        for (ExtendedDataEntity entity : entities) {
            Long id =  (Long) entity.getDataEntity().getPkValue();
            Boolean enable = enableMap.get(id);
            // Already-disabled orgs, or rows that were not found, are skipped, so disabling them
            // again is never blocked.
            if(null!=enable&&enable){
                Optional<String> msg = isReferenced(id,tipMsg);
                if(msg.isPresent()){
                    errorMsg.put(entity,msg.get());
                }
            }
        }
        return errorMsg;
    }

    /**
     * The long id is boxed into a one-element list. A null or empty name means nothing references
     * the org, and otherwise that name is formatted into tipMsg.
     */
    private Optional<String> isReferenced(long id, String tipMsg){
        String refName = PeriodUtilNew.isReferencedByTx(Lists.newArrayList(id), "epml_accountorg"
                , Sets.newHashSet("epml_periodsetting"));
        if(StringUtils.isNotEmpty(refName)) {
            return Optional.of(String.format(tipMsg,refName));
        }
        return Optional.empty();
    }
}
