// Stand-in for the host platform: BeforeF.
package kd.bos.form.field.events;

public class BeforeF {
}
