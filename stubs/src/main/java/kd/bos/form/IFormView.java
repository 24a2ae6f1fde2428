// Stand-in for the host platform: IFormView.
package kd.bos.form;

public interface IFormView {
}
