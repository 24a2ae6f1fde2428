// Stand-in for the host platform: a list is about to query; plugins add filters and the order.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> customQFilters;
    private String orderBy;

    public SetFilterEvent(Object source) {
        this(source, new ArrayList<QFilter>());
    }

    public SetFilterEvent(Object source, List<QFilter> customQFilters) {
        super(source);
        this.customQFilters = customQFilters;
    }

    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
