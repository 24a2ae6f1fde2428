// Stand-in for the host platform: IPageCache.
package kd.bos.form;

public interface IPageCache {
}
