// Stand-in for the host platform: ServiceFactory.
package kd.bos.service;

public class ServiceFactory {
}
