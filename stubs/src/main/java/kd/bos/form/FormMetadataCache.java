// Stand-in for the host platform: FormMetadataCache.
package kd.bos.form;

public class FormMetadataCache {
}
