// Stand-in for the host platform: F.
package kd.bos.list;

public class F {
}
