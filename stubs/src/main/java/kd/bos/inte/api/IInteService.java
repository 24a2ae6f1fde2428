// Stand-in for the host platform: IInteService.
package kd.bos.inte.api;

public interface IInteService {
}
