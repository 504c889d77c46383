/*
 * Walks the network interfaces Java reports and answers true as soon as one that is up is not
 * loopback. It says only that such an interface exists, not that any server can be reached.
 */
package com.selratro.rohani;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download from.
 */
public class NetworkChecker {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the machine has no interfaces; that case,
            // like a read error, gives false.
            while (all != null && all.hasMoreElements()) {
                NetworkInterface ni = all.nextElement();
                if (ni.isUp() && !ni.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // no interface could be read
        }
        return false;
    }
}
