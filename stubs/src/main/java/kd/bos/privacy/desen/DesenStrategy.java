// Stand-in for the host platform: a desensitization strategy chosen for a field; DEFAULT means "no special strategy".
package kd.bos.privacy.desen;

public class DesenStrategy {
    public static final DesenStrategy DEFAULT = new DesenStrategy("default");

    private final String name;

    public DesenStrategy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
