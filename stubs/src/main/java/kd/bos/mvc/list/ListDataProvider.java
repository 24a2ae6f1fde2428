// Stand-in for the host platform: fetches list pages of an entity through the ORM with the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private String selectFields = "id";
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final QueryResult queryResult = new QueryResult();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** Rows start .. start+limit-1 of the filtered, ordered entity rows (flat, named as selected). */
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, selectFields, filters, orderByExpr);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        int end = limit < 0 ? all.size() : Math.min(all.size(), start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            page.add(all.get(i));
        }
        queryResult.setDataCount(all.size());
        return page;
    }

    /** Number of rows the filters select, as counted by the last getData. */
    public int getMaxCount() {
        return queryResult.getDataCount();
    }

    public static class QueryResult {
        private int dataCount;

        public void setCollection(DynamicObjectCollection collection) {
        }

        public int getDataCount() {
            return dataCount;
        }

        public void setDataCount(int dataCount) {
            this.dataCount = dataCount;
        }
    }
}
