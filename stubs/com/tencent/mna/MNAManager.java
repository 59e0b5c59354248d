// Stand-in for the MNA network SDK's facade: keeps the game's observer of address-group delays.
package com.tencent.mna;

public final class MNAManager {
    private static volatile IpGroupDelaysObserver ipGroupDelaysObserver;

    public static void SetIpGroupDelaysObserver(IpGroupDelaysObserver observer) {
        ipGroupDelaysObserver = observer;
    }

    public static IpGroupDelaysObserver GetIpGroupDelaysObserver() {
        return ipGroupDelaysObserver;
    }
}
