// Stand-in for the host platform: a filter grid holding the user's filter condition.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState filterGridState = new FilterGridState();

    public FilterGridState getFilterGridState() { return filterGridState; }

    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() { return filterCondition; }
    }
}
