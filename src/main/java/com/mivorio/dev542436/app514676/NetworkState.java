/*
 * Reports whether any network interface of the device is up, checking them one at a time and
 * stopping at the first.
 */
package com.mivorio.dev542436.app514676;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Whether any network is up. Loopback counts: the app also downloads from servers on the device. */
public class NetworkState {
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are none; that case and a
            // SocketException both give false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
