// Stand-in for the MNA network SDK: hears the delays of a probed address group.
package com.tencent.mna;

public interface IpGroupDelaysObserver {
    void OnGetIpGroupDelaysNotify(String tag, String speedDetail);
}
