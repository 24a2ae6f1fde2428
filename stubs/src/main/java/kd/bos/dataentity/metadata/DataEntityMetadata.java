// Stand-in for the host platform: what types and properties share, a name, an alias (table or column) and a display name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class DataEntityMetadata {
    private String name;
    private String alias;
    private LocaleString displayName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return name;
    }
}
