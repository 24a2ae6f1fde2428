// Stand-in for the host platform: DataSet.
package kd.bos.algo;

public class DataSet {
}
