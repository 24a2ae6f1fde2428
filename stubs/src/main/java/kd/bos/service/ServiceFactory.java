// Stand-in for the host platform: hands out the local implementations of platform services.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.LocalInteService;
import kd.bos.log.api.ILogService;
import kd.bos.log.service.LocalLogService;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.service.LocalMessageCenterService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IInteService.class, new LocalInteService());
        SERVICES.put(IMessageCenterService.class, new LocalMessageCenterService());
        SERVICES.put(ILogService.class, new LocalLogService());
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("no local service for " + type.getName());
        }
        return type.cast(service);
    }
}
