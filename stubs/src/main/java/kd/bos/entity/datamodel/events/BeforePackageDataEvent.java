// Stand-in for the host platform: BeforePackageDataEvent.
package kd.bos.entity.datamodel.events;

public class BeforePackageDataEvent {
}
