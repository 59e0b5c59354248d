/*
 * Runs a native delay probe for a group of ip:port entries on a background executor, using the TCP
 * executor when proto is 6. On the notify thread it logs the result, hands it to an observer
 * chosen by callFrom, and unless callFrom is 0 sends a prefixed string to Unity. Back on the
 * worker thread it records a SMOBA_SPEED report. That report is rate-limited per callFrom by
 * SpeedControl counters kept in a static array. resetControls clears the per-period counts.
 */
package com.melvatia.sdk;

import com.tencent.mna.IpGroupDelaysObserver;
import com.tencent.mna.MNAManager;
import com.tencent.mna.base.jni.MnaJniWrapper;
import com.tencent.mna.base.report.ReportType;
import com.tencent.mna.base.report.Reporter;
import com.tencent.mna.base.utils.DeviceUtils;
import com.tencent.mna.base.utils.NetworkUtils;

public class IpGroupDelayReporter {

    /**
     * One slot for each callFrom from 0 to 5, created lazily by getControl.
     */
    private static final SpeedControl[] controls = new SpeedControl[5 + 1];


    // Tags each "ip:" prefix in the speed detail with its matching port ("ip:port:").
    private static String rewriteSpeedDetail(String ipPortGroup, String speedDetail) {
        try {
            String[] ports = ipPortGroup.split(",");
            for (String port : ports) {
                int idx = port.indexOf(":");
                if (idx >= 0 && idx < port.length()) {
                    String oldStr = port.substring(0, ++idx);
                    String newStr = port.substring(idx) + ":";
                    // The first entry has no leading comma; later entries are matched after a
                    // comma, so only the start of a whole entry is rewritten.
                    if (speedDetail.startsWith(oldStr)) {
                        speedDetail = speedDetail.replaceFirst(oldStr, newStr);
                    } else {
                        speedDetail = speedDetail.replaceFirst("," + oldStr, "," + newStr);
                    }
                }
            }
            return speedDetail;
        } catch (Exception e) {
        }
        // Reached when either string is null or another exception occurs, so the report's
        // speed_detail field is then empty.
        return "";
    }


    /**
     * Zeroes only count and keeps totalCount, so each callFrom may report up to maxCount more
     * times while count_total keeps growing.
     */
    public static void resetControls() {
        for (SpeedControl control : controls) {
            if (control != null) {
                control.count = 0;
            }
        }
    }

    /**
     * Returns at once; the probe, notification and report all run on other threads.
     */
    public static void reportIpGroupDelays(final String tag, final String ipPortGroup,
                                           final int interval, final int nPkgNum,
                                           final int nPkgTimeoutMs, final int proto,
                                           final int bindNetType,
                                           final int callFrom) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                try {
                    // Taken before the blocking probe, so speed_time marks when the probe started.
                    long speedTime = System.currentTimeMillis();
                    final String speedDetail = MnaJniWrapper.getIpGroupDelaysWithBinding(ipPortGroup, interval,
                            nPkgNum, nPkgTimeoutMs, proto, bindNetType);
                    // The notification is only posted here; recordSpeedReport then runs on the
                    // worker thread without waiting for it.
                    TaskExecutor.runOnNotifyThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the SDK is not running, the notification is dropped, but the
                            // report below is still recorded.
                            if (SdkState.isRunning()) {
                                // For callFrom 3, tag "a" and detail "x", this gives
                                // "OnGetIpGroupDelaysTCPNotify:a%%x"; a null detail is logged as
                                // "null" before the return below.
                                String rtag = getNotifyPrefix(callFrom) + tag + "%%" + speedDetail;
                                SdkLogger.d(rtag);

                                if (speedDetail == null) return;

                                IpGroupDelaysObserver observer = getObserver(callFrom);
                                if (observer != null) {
                                    observer.OnGetIpGroupDelaysNotify(tag, speedDetail);
                                }
                                // For callFrom 0 the observer still receives the result, but
                                // nothing is sent to Unity.
                                if (!isNoNotify(callFrom)) {
                                    MnaJniWrapper.sendToUnity(rtag);
                                }
                            }
                        }
                    });
                    recordSpeedReport(tag, ipPortGroup, interval, nPkgTimeoutMs, speedDetail, proto, bindNetType, callFrom, speedTime);
                } catch (Exception e) {
                    SdkLogger.e("getIpGroupDelays exception:" + e);
                }
            }
        };

        // 6 is the IP protocol number for TCP; the report's proto_tcp field uses the same test.
        if (proto == 6) {
            TaskExecutor.executeTcp(action);
        } else {
            TaskExecutor.execute(action);
        }
    }


    /**
     * Synchronized so that checking and incrementing the shared counters happens as one step
     * across worker threads.
     */
    private static synchronized void recordSpeedReport(String tag, String ipPortGroup,
                                          int interval, int nPkgTimeoutMs,
                                          String speedDetail, int proto, int bindNetType,
                                          int callFrom, long speedTime) {
        SpeedControl control = getControl(callFrom);
        // callFrom 0 has maxCount 0, and out-of-range values get a fresh control with maxCount 0,
        // so neither is ever reported.
        if (control.count >= control.maxCount) {
            SdkLogger.d("getIpGroupDelays ino_smoba_speed_p, callFrom: " + callFrom
                    + ", count:" + control.count + ", exceed control max " + control.maxCount);
            return;
        }
        // count limits reports until the next resetControls; totalCount is never cleared.
        ++control.count;
        ++control.totalCount;

        NetworkUtils.NetInfo ipc = NetworkUtils.getNetInfo(SdkState.getContext());
        ReportBuilder builder = Reporter.newReport(ReportType.SMOBA_SPEED);
        String devId = DeviceUtils.getDeviceId(SdkState.getContext(), NetConfig.getDeviceIdConfig());
        builder.put("devid", devId)
                .put("devkey", String.valueOf(DeviceUtils.getDeviceKey(devId)))
                .put("ex_client_ip", String.valueOf(NetConfig.getExClientIp()))
                .put("net", String.valueOf(NetworkUtils.getNetType(SdkState.getContext())))
                .put("mnaver", MnaVersion.getVersion())
                .put("gamever", String.valueOf(DeviceUtils.getGameVersion(SdkState.getContext())))
                .put("openid", String.valueOf(AccountInfo.openId))
                .put("smoba_speed_report", String.valueOf(control.maxCount))
                .put("ip_port_group", String.valueOf(ipPortGroup))
                .put("speed_time", String.valueOf(speedTime))
                .put("vpn_ip", String.valueOf(ipc.vpnIp))
                .put("tag", String.valueOf(tag))
                .put("interval", String.valueOf(interval))
                .put("pkg_timeout", String.valueOf(nPkgTimeoutMs))
                .put("count_before_pvp", String.valueOf(control.count))
                .put("count_total", String.valueOf(control.totalCount))
                .put("init_time", String.valueOf(SdkState.getInitTime()))
                .put("call_from", String.valueOf(callFrom))
                .put("bind_net_type", String.valueOf(bindNetType))
                .put("proto_tcp", (proto == 6) ? "1" : "0")
                .put("speed_detail", rewriteSpeedDetail(ipPortGroup, speedDetail))
                .put("hardware_os", DeviceUtils.getHardwareOs());
        builder.report();
    }

    /**
     * Out-of-range callFrom gets a throwaway control that is not stored. maxCount is reread from
     * NetConfig on every call, so a changed limit applies to the next report.
     */
    private static SpeedControl getControl(int callFrom) {
        if (callFrom < 0 || callFrom >= controls.length) {
            return new SpeedControl();
        }

        if (controls[callFrom] == null) {
            controls[callFrom] = new SpeedControl();
        }

        SpeedControl control = controls[callFrom];
        switch (callFrom) {
            case 0:
                control.maxCount = 0;
                break;
            case 1:
                control.maxCount = NetConfig.getSpeedReportLimitCallFrom1();
                break;
            case 2:
                control.maxCount = NetConfig.getSpeedReportLimitCallFrom2();
                break;
            case 3:
                control.maxCount = NetConfig.getSpeedReportLimitCallFrom3();
                break;
            case 4:
                control.maxCount = NetConfig.getSpeedReportLimitCallFrom4();
                break;
            case 5:
                control.maxCount = NetConfig.getSpeedReportLimitCallFrom5();
                break;
        }
        return control;
    }

    /**
     * Must stay in step with getNotifyPrefix: 0 means no notify, 5 means binding, 3 and 4 mean
     * TCP, and all other values use the default observer.
     */
    private static IpGroupDelaysObserver getObserver(int callFrom) {
        if (isNoNotify(callFrom)) {
            return MNAManager.GetIpGroupDelaysObserver();
        } else if (callFrom == 5) {
            return SdkState.getBindingDelaysObserver();
        } else if (callFrom == 3 || callFrom == 4) {
            return SdkState.getTcpDelaysObserver();
        } else {
            return SdkState.getDelaysObserver();
        }
    }

    private static String getNotifyPrefix(int callFrom) {
        if (isNoNotify(callFrom)) {
            return "NoNotify:";
        } else if (callFrom == 5) {
            return "OnGetIpGroupDelaysWithBindingNotify:";
        } else if (callFrom == 3 || callFrom == 4) {
            return "OnGetIpGroupDelaysTCPNotify:";
        } else {
            return "OnGetIpGroupDelaysNotify:";
        }
    }

    /**
     * Only callFrom 0 suppresses the Unity message, and it also selects the MNAManager observer
     * and the "NoNotify:" prefix.
     */
    private static boolean isNoNotify(int callFrom) {
        return callFrom == 0;
    }

    /**
     * Mutable counters for one callFrom, read and changed only inside the synchronized
     * recordSpeedReport or by resetControls.
     */
    private static class SpeedControl {
        public int count = 0;
        public int totalCount = 0;
        public int maxCount = 0;
    }
}
