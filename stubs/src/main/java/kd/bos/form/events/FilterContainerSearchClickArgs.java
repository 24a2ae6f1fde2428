// Stand-in for the host platform: the user searched in a list's filter container (fast filter values).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final List<Map<String, List<Object>>> fastFilterValues;

    public FilterContainerSearchClickArgs(Object source, List<Map<String, List<Object>>> fastFilterValues) {
        super(source);
        this.fastFilterValues = fastFilterValues == null ? new ArrayList<Map<String, List<Object>>>() : fastFilterValues;
    }

    public List<Map<String, List<Object>>> getFastFilterValues() { return fastFilterValues; }
}
