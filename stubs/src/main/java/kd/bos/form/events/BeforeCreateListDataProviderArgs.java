// Stand-in for the host platform: BeforeCreateListDataProviderArgs.
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
}
