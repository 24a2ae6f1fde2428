// Stand-in for the host platform: ListDataProvider.
package kd.bos.mvc.list;

public class ListDataProvider {
}
