// Stand-in for the host platform: PackageDataEvent.
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {
}
