// Stand-in for the EPBS query request on a business model's data: select fields, filters, grouping, having, ordering and paging.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizDataModelRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private List<SelectField> selects = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private List<QFilter> having = new ArrayList<>();
    private String group;
    private String orderBy;
    private int top;
    private boolean countOnly;
    private boolean ignoreId;
    private Pager pager = new Pager(Integer.MAX_VALUE, 1);

    protected BizDataModelRequest() {
    }

    public BizDataModelRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    /** The business model as stored now; null when unknown. */
    public BizModelBean getBizModel() {
        EpbsModelCache cache = modelId == null ? null : EpbsModelCacheHelper.get(modelId);
        return cache == null ? null : cache.getBizModelById(bizModelId);
    }

    /** Every field of the business model (and the measure column of a plain multidimensional model). */
    public List<SelectField> getAllSelectField() {
        List<SelectField> all = new ArrayList<>();
        BizModelBean bizModel = getBizModel();
        if (bizModel != null) {
            for (IBizModelDim dim : bizModel.getBizModelDimCollection()) {
                all.add(new SelectField(dim.getNumber(), dim.getNumber()));
            }
            if (bizModel.isMultiAndNotExtModel()) {
                all.add(new SelectField(FacTabFieldDefEnum.FIELD_MONEY.getField(), FacTabFieldDefEnum.FIELD_MONEY.getField()));
            }
        }
        return all;
    }

    public List<SelectField> getSelects() {
        return selects;
    }

    public void setSelects(Collection<SelectField> selects) {
        this.selects = selects == null ? new ArrayList<>() : new ArrayList<>(selects);
    }

    public void addSelectField(SelectField field) {
        selects.add(field);
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
    }

    public List<QFilter> getHaving() {
        return having;
    }

    public void setHaving(List<QFilter> having) {
        this.having = having == null ? new ArrayList<>() : new ArrayList<>(having);
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isCountOnly() {
        return countOnly;
    }

    public void setCountOnly(boolean countOnly) {
        this.countOnly = countOnly;
    }

    public boolean isIgnoreId() {
        return ignoreId;
    }

    public void setIgnoreId(boolean ignoreId) {
        this.ignoreId = ignoreId;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    /** A selected column: name (column or expression), alias and an optional aggregate function (sum, max, min, count). */
    public static class SelectField implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private String alias;
        private String func;

        public SelectField() {
        }

        public SelectField(String name, String alias) {
            this(name, alias, null);
        }

        public SelectField(String name, String alias, String func) {
            this.name = name;
            this.alias = alias == null ? name : alias;
            this.func = func;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getFunc() {
            return func;
        }

        public void setFunc(String func) {
            this.func = func;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SelectField)) {
                return false;
            }
            SelectField f = (SelectField) o;
            return Objects.equals(name, f.name) && Objects.equals(alias, f.alias) && Objects.equals(func, f.func);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, alias, func);
        }

        @Override
        public String toString() {
            return (func == null ? name : func + "(" + name + ")") + " as " + alias;
        }
    }

    /** Paging: page size and current page (from 1); a response's pager also carries the total row count. */
    public static class Pager implements Serializable {

        private static final long serialVersionUID = 1L;

        private int pageSize;
        private int currPage;
        private int total;

        public Pager() {
            this(Integer.MAX_VALUE, 1);
        }

        public Pager(int pageSize, int currPage) {
            this.pageSize = pageSize;
            this.currPage = currPage;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getCurrPage() {
            return currPage;
        }

        public void setCurrPage(int currPage) {
            this.currPage = currPage;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }
}
