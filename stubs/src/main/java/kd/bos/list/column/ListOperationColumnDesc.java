// Stand-in for the host platform: ListOperationColumnDesc.
package kd.bos.list.column;

public class ListOperationColumnDesc {
}
