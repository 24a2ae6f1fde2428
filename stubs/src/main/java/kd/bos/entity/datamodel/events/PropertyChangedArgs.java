// Stand-in for the host platform: PropertyChangedArgs.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
}
