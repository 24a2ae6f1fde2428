// Stand-in for the host platform: ListSelectedRow.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
}
