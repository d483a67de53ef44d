/*
 * Provides string helpers: an empty check that treats null as empty, and host-to-address
 * resolution that never throws.
 */
package com.y2w.av.util;

import java.net.InetAddress;

public class AVStringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 主机名转为数字地址，无法解析时原样返回
     */
    public static String getInternetAddress(String host) {
        try {
            // A literal IP is returned as given; a hostname needs a DNS lookup, which can block.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return host;
        }
    }
}
