// Stand-in for the host platform: TXHandle.
package kd.bos.db.tx;

public class TXHandle {
}
