// Stand-in for the host platform: BaseShowParameter.
package kd.bos.base;

public class BaseShowParameter {
}
