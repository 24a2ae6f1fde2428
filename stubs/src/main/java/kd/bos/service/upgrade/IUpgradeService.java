// Stand-in for the host platform: IUpgradeService.
package kd.bos.service.upgrade;

public interface IUpgradeService {
}
