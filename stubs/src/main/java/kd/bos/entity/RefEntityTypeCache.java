// Stand-in for the host platform: RefEntityTypeCache.
package kd.bos.entity;

public class RefEntityTypeCache {
}
