// Stand-in for the host platform: one enabled language of the tenant.
package kd.bos.inte.api;

public class EnabledLang {
    private final String number;
    private final String name;
    public Boolean isDefault;

    public EnabledLang(String number, String name, Boolean isDefault) {
        this.number = number;
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
