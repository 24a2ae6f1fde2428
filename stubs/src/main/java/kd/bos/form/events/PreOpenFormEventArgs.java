// Stand-in for the host platform: PreOpenFormEventArgs.
package kd.bos.form.events;

public class PreOpenFormEventArgs {
}
