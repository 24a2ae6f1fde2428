// Stand-in for the host platform: an application's name and the id of its cloud.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final LocaleString name;
    private final String cloudId;

    public AppInfo(LocaleString name, String cloudId) {
        this.name = name;
        this.cloudId = cloudId;
    }

    public LocaleString getName() {
        return name;
    }

    public String getCloudId() {
        return cloudId;
    }
}
