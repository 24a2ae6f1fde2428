// Stand-in for the host platform: ShardingMetadataService.
package kd.bos.xdb.mservice;

public class ShardingMetadataService {
}
