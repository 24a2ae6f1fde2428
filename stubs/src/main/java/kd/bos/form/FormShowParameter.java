// Stand-in for the host platform: what to open: form id, custom params, status, pk, callback, style.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;
    private boolean showTitle = true;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public OpenStyle getOpenStyle() { return openStyle; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public FormConfig getFormConfig() { return formConfig; }
    public void setFormConfig(FormConfig formConfig) { this.formConfig = formConfig; }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public Map<String, Object> getCustomParams() { return customParams; }

    /** Copies what this parameter carries into another one (the host uses it to change the parameter's class). */
    public <T extends FormShowParameter> T copyTo(T other) {
        other.setFormId(formId);
        other.setCaption(caption);
        other.setPageId(pageId);
        other.setParentPageId(parentPageId);
        other.setParentFormId(parentFormId);
        other.setPkId(pkId);
        other.setStatus(status);
        other.getCustomParams().putAll(customParams);
        other.getOpenStyle().setShowType(openStyle.getShowType());
        other.getOpenStyle().setTargetKey(openStyle.getTargetKey());
        other.getOpenStyle().setInlineStyleCss(openStyle.getInlineStyleCss());
        other.setCloseCallBack(closeCallBack);
        other.setFormConfig(formConfig);
        other.setShowTitle(showTitle);
        return other;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{formId=" + formId + ", status=" + status
                + (pkId == null ? "" : ", pkId=" + pkId) + ", showType=" + openStyle.getShowType()
                + (closeCallBack == null ? "" : ", callBack=" + closeCallBack.getActionId())
                + (customParams.isEmpty() ? "" : ", customParams=" + customParams) + "}";
    }
}
