// Stand-in for the host platform: the result of an upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private String log;

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
