package com.app.proxy;

/**
 * The signalling servers from the last provisioning reply; torProxy is null until one was read.
 * currentProvIndex counts from 1 into the arrays.
 */
public class ProxyManager {
    public static ProxyManager torProxy;
    public static boolean torRequested;
    public static boolean stopped;
    public static String unexpectedErrorMessage = "";

    public int signalCount;
    public int currentProvIndex;
    public int switchPort;
    public String brandName;
    public String footerText;
    public String[] signallingIp;
    public int[] signallingRangeFlag;
    public int[] signallingPortStart;
    public int[] signallingPortEnd;
    public int[] signallingPort3;
    public int[] signallingPort4;
    public int[] signallingPort5;
    public int[] encryptionType;
    public String[] encryptionKey;
    public int[] signallingAppMode;
    public int[] childCount;
    public int[] packetsPerChild;
    public int[] signallingMode;
    public int[] signallingTransportMode;

    /**
     * Each per-server array has count entries; server n in currentProvIndex is entry n - 1.
     */
    public ProxyManager(int count) {
        signalCount = count;
        currentProvIndex = 1;
        signallingIp = new String[count];
        encryptionKey = new String[count];
        signallingRangeFlag = new int[count];
        signallingPortStart = new int[count];
        signallingPortEnd = new int[count];
        signallingPort3 = new int[count];
        signallingPort4 = new int[count];
        signallingPort5 = new int[count];
        encryptionType = new int[count];
        signallingAppMode = new int[count];
        childCount = new int[count];
        packetsPerChild = new int[count];
        signallingMode = new int[count];
        signallingTransportMode = new int[count];
    }

    /** Keeps the proxy on a signalling server it has: an index out of range goes back to the first. */
    public void applyConfig(ProxyManager proxy) {
        // Checks and fixes the given proxy, not this one.
        if (proxy.currentProvIndex < 1 || proxy.currentProvIndex > proxy.signalCount) {
            proxy.currentProvIndex = 1;
        }
    }

    /** Moves the proxy on to its next signalling server, after the last back to the first. */
    public void restart(ProxyManager proxy) {
        // With 3 servers the index goes 1 to 2, 2 to 3, 3 to 1. Math.max keeps a count of 0 from
        // dividing by zero, and applyConfig then sets the index to 1.
        proxy.currentProvIndex = proxy.currentProvIndex % Math.max(1, proxy.signalCount) + 1;
        applyConfig(proxy);
    }
}
