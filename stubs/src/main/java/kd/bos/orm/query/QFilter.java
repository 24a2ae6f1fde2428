// Stand-in for the host platform: QFilter.
package kd.bos.orm.query;

public class QFilter {
}
