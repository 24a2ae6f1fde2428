// Stand-in for the host platform: ShowType.
package kd.bos.form;

public enum ShowType {
    Modal, NewTabPage, MainNewTabPage
}
