// Stand-in for the host platform: ListView.
package kd.bos.mvc.list;

public class ListView {
}
