// Stand-in for the host platform: what a desensitization extension is asked about.
package kd.bos.privacy.desen;

public class DesenContextArgs {
    private final String entity;
    private final String prop;
    private final DesenOperateType operateType;

    public DesenContextArgs(String entity, String prop, DesenOperateType operateType) {
        this.entity = entity;
        this.prop = prop;
        this.operateType = operateType;
    }

    public String getEntity() {
        return entity;
    }

    public String getProp() {
        return prop;
    }

    public DesenOperateType getOperateType() {
        return operateType;
    }
}
