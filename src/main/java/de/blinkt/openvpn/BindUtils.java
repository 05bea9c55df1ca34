/*
 * Keeps a static registry of listener objects and delivers VPN status to them by reflection.
 * bindStatus packs the arguments into one StatusInfo and calls, on every registered object, each
 * public method annotated @BindStatus with that single argument. An exception from one callback is
 * printed, and delivery continues to the rest.
 */
package de.blinkt.openvpn;

import de.blinkt.openvpn.base.StatusInfo;
import de.blinkt.openvpn.core.VpnStatus;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BindUtils {
    /**
     * HashSet membership follows equals/hashCode, so binding an object twice registers it once,
     * and one unBind removes it.
     */
    private static Set<Object> sBindStatus = new HashSet<>();

    public static void bind(Object object){
        sBindStatus.add(object);
    }
    public static void bindStatus(String state,String logmessage,int localizedResId,VpnStatus.ConnectionStatus level) {
        StatusInfo statusInfo = new StatusInfo();
        statusInfo.setState(state);
        statusInfo.setLogmessage(logmessage);
        statusInfo.setLocalizedResId(localizedResId);
        statusInfo.setLevel(level);
        Iterator<Object> iterator = sBindStatus.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // getMethods returns public methods only, including inherited ones, so an annotated
            // private or protected method is never called.
            for (Method method : next.getClass().getMethods()) {
                if (method.isAnnotationPresent(BindStatus.class)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(next, statusInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
    public static void unBind(Object object){
        sBindStatus.remove(object);
    }

}
