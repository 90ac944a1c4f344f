// Stand-in for the Cosmic platform's ServiceFactory: platform services by name (the stand-in serves "ICodeRuleService").
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("ICodeRuleService", new CounterCodeRuleService());
    }

    private ServiceFactory() {
    }

    /** The service registered under the name; throws for an unknown one. */
    public static Object getService(String name) {
        Object service = SERVICES.get(name);
        if (service == null) {
            throw new IllegalArgumentException("No platform service named " + name);
        }
        return service;
    }

    /** One rule per entity: upper-case entity name, '-', then a 6-digit counter of that entity. */
    static final class CounterCodeRuleService implements ICodeRuleService {

        private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

        @Override
        public CodeRuleInfo getCodeRule(String entityName, DynamicObject data, String orgId) {
            // Every non-null entity name gets a rule here, and the data and orgId arguments are
            // ignored. On the platform, numbers come only from a code rule configured for the
            // entity, and that rule can depend on the organization and on the bill's data.
            return entityName == null ? null : new CodeRuleInfo(entityName, entityName.toUpperCase(Locale.ROOT) + "-", 6);
        }

        @Override
        public boolean isExist(String entityName, DynamicObject data, String orgId) {
            return getCodeRule(entityName, data, orgId) != null;
        }

        @Override
        public String getNumber(String entityName, DynamicObject data, String orgId) {
            CodeRuleInfo rule = getCodeRule(entityName, data, orgId);
            if (rule == null) {
                return null;
            }
            long n = counters.computeIfAbsent(entityName, k -> new AtomicLong()).incrementAndGet();
            return rule.getPrefix() + String.format("%0" + rule.getSerialLength() + "d", n);
        }

        @Override
        public List<String> getNumbers(String entityName, List<DynamicObject> dataList) {
            List<String> numbers = new ArrayList<>(dataList.size());
            for (DynamicObject data : dataList) {
                numbers.add(getNumber(entityName, data, null));
            }
            return numbers;
        }
    }
}
