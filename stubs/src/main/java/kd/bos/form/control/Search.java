// Stand-in for the host platform: Search.
package kd.bos.form.control;

public class Search {
}
