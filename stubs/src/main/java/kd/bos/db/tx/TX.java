// Stand-in for the host platform: TX.
package kd.bos.db.tx;

public class TX {
}
