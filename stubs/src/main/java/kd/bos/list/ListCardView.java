// Stand-in for the host platform: the card layout of a list; its client metadata is the control definition.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class ListCardView extends Control {
    private Map<String, Object> clientMeta = new LinkedHashMap<>();

    public Map<String, Object> getClientMeta() {
        return clientMeta;
    }

    public void setClientMeta(Map<String, Object> clientMeta) {
        this.clientMeta = clientMeta;
    }
}
