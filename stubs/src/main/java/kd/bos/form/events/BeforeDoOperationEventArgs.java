// Stand-in for the host platform: BeforeDoOperationEventArgs.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
}
