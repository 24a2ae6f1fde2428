// Stand-in for the host platform: RequestContext.
package kd.bos.context;

public class RequestContext {
}
