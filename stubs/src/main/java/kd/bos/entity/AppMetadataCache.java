// Stand-in for the host platform: AppMetadataCache.
package kd.bos.entity;

public class AppMetadataCache {
}
