// Stand-in for the host platform: AfterDoOperationEventArgs.
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
}
