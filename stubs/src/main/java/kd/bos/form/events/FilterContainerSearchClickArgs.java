// Stand-in for the host platform: FilterContainerSearchClickArgs.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
