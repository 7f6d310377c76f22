/*
 * Converts between socket addresses and host:port text, and packs such text into a long made of
 * the address bytes followed by the port.
 */
package com.taobao.txc.common;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Conversions between socket addresses and "ip:port" text.
 */
public class NetUtil {

    public static String toStringAddress(SocketAddress address) {
        InetSocketAddress inetSocketAddress = (InetSocketAddress) address;
        return inetSocketAddress.getAddress().getHostAddress() + ":" + inetSocketAddress.getPort();
    }

    public static InetSocketAddress toInetSocketAddress(String address) {
        // Splits at the last colon, so only the port is cut off.
        int i = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, i), Integer.parseInt(address.substring(i + 1)));
    }

    /**
     * "ip:port" as a number: the four ip bytes, then the 16 port bits.
     */
    public static long toLong(String address) {
        InetSocketAddress inetSocketAddress = toInetSocketAddress(address);
        long n = 0;
        for (byte b : inetSocketAddress.getAddress().getAddress()) {
            n = (n << 8) | (b & 0xff);
        }
        return (n << 16) | inetSocketAddress.getPort();
    }
}
