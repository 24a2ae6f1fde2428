// Stand-in for the host platform: ConfirmTypes.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save
}
