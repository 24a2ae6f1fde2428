// Stand-in for the host platform: ListShowParameter.
package kd.bos.list;

public class ListShowParameter {
}
