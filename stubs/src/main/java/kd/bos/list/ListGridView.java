// Stand-in for the host platform: the grid layout of a list.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
}
