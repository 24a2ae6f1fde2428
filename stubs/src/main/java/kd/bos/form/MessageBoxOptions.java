// Stand-in for the host platform: MessageBoxOptions.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel
}
