// Stand-in for the host platform: the reduced type of a referenced entity (its id and simple fields).
package kd.bos.entity;

public class RefEntityType extends EntityType {
    public RefEntityType(String name) {
        super(name);
    }
}
