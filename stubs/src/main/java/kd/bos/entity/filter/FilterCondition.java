// Stand-in for the host platform: FilterCondition.
package kd.bos.entity.filter;

public class FilterCondition {
}
