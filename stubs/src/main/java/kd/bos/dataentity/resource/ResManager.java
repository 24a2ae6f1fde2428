// Stand-in for the host platform: ResManager.
package kd.bos.dataentity.resource;

public class ResManager {
}
