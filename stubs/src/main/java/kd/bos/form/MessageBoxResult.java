// Stand-in for the host platform: MessageBoxResult.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
