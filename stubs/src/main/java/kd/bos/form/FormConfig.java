// Stand-in for the host platform: a form's configuration (plugins, caption, list options).
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormConfig {
    private String caption;
    private final List<String> plugins = new ArrayList<>();
    private String listFormId;
    private String f7ListFormId;
    private Object listUserOption;
    private boolean showTitle = true;
    private ShowType showType;
    private boolean qingView;
    private boolean allowDoubleClick = true;

    public List<String> getPlugins() { return plugins; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getListFormId() { return listFormId; }
    public void setListFormId(String listFormId) { this.listFormId = listFormId; }
    public String getF7ListFormId() { return f7ListFormId; }
    public void setF7ListFormId(String f7ListFormId) { this.f7ListFormId = f7ListFormId; }
    public Object getListUserOption() { return listUserOption; }
    public void setListUserOption(Object listUserOption) { this.listUserOption = listUserOption; }
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public boolean isQingView() { return qingView; }
    public void setQingView(boolean qingView) { this.qingView = qingView; }
    public boolean isAllowDoubleClick() { return allowDoubleClick; }
    public void setAllowDoubleClick(boolean allowDoubleClick) { this.allowDoubleClick = allowDoubleClick; }
}
