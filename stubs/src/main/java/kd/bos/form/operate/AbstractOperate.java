// Stand-in for the host platform: an operation invoked on a form (key, type, options, parameters).
package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {
    protected final String operateKey;
    protected final String operateType;
    protected final OperateOption option;
    protected final Map<String, Object> parameter = new LinkedHashMap<>();

    public AbstractOperate(String operateKey, String operateType, OperateOption option) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option == null ? OperateOption.create() : option;
        this.parameter.putAll(this.option.getVariables());
    }

    public String getOperateKey() { return operateKey; }
    public String getType() { return operateType; }
    public OperateOption getOption() { return option; }
    public Map<String, Object> getParameter() { return parameter; }
}
