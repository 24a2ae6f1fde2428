// Stand-in for the host platform: EnabledLang.
package kd.bos.inte.api;

public class EnabledLang {
}
