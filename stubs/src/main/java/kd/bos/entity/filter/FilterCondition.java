// Stand-in for the host platform: the conditions of a filter grid.
package kd.bos.entity.filter;

public class FilterCondition {
}
