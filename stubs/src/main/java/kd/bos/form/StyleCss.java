// Stand-in for the host platform: StyleCss.
package kd.bos.form;

public class StyleCss {
}
