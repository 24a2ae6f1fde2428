// Stand-in for the host platform: an operation invoked on a form (key, type, options, parameters).
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class AbstractOperate {
    protected final IFormView view;
    protected final String operateKey;
    protected final String operateType;
    protected final String entityId;
    protected final OperateOption option;
    protected final Map<String, Object> parameter = new LinkedHashMap<>();

    public AbstractOperate(IFormView view, String operateKey, String operateType, String entityId, OperateOption option) {
        this.view = view;
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.entityId = entityId;
        this.option = option == null ? OperateOption.create() : option;
        this.parameter.putAll(this.option.getVariables());
    }

    public IFormView getView() { return view; }
    public String getOperateKey() { return operateKey; }
    public String getType() { return operateType; }
    public String getEntityId() { return entityId; }
    public OperateOption getOption() { return option; }
    public Map<String, Object> getParameter() { return parameter; }
}
