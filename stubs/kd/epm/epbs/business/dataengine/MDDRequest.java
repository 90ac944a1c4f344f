// Stand-in for the EPBS data engine's multidimensional query request: what to read from a model's cube, a page of it and members to leave out.
package kd.epm.epbs.business.dataengine;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.relation.model.RdQueryComInfo;

public class MDDRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RdQueryComInfo queryComInfo;
    private final int page;
    private final int pageSize;
    private final Map<String, Set<String>> excludeMembers;

    public MDDRequest(RdQueryComInfo queryComInfo, int page, int pageSize, Map<String, Set<String>> excludeMembers) {
        this.queryComInfo = queryComInfo;
        this.page = page;
        this.pageSize = pageSize;
        this.excludeMembers = excludeMembers;
    }

    public RdQueryComInfo getQueryComInfo() {
        return queryComInfo;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public Map<String, Set<String>> getExcludeMembers() {
        return excludeMembers;
    }
}
