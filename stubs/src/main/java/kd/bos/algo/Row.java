// Stand-in for the host platform: Row.
package kd.bos.algo;

public class Row {
}
