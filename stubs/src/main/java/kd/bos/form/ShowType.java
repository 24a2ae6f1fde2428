// Stand-in for the host platform: how a form is shown (modal or tab).
package kd.bos.form;

public enum ShowType {
    Modal, NewTabPage, MainNewTabPage
}
