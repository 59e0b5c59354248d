/*
 * Groups the string constants used for event reporting. EventCode names each reported step, for
 * example the tab-list result that TabRequestTask sends to Track. Channel holds the values that
 * identify this client to the reporting services.
 */
package com.tencent.estv.livesdk.report;

public class EventConstant {
    public static class EventCode {
        public static final String BOX_TV_GET_SKIN_KEY = "box_tv_getskinkey";
        public static final String BOX_TV_GET_TAB_LIST = "box_tv_gettablist";
        public static final String BOX_TV_GET_PLUGIN = "box_tv_getplugin";
        public static final String BOX_TV_LOAD_PLUGIN = "box_tv_loadplugin";
        public static final String BOX_TV_AUTH = "box_tv_auth";
        public static final String BOX_TV_INITIAL = "box_tv_initial";
    }

    public static class Channel {
        /**
         * 上报事件需要的appKey
         */
        public static final String BUSINESS_APP_KEY = "YOUR_APP_KEY";

        /**
         * 上报事件需要的渠道
         */
        public static final String BUSINESS_CHANNEL_TOKEN = "YOUR_CHANNEL_TOKEN";

        /**
         * Atta数据上报的平台Id
         */
        public static final String BUSINESS_CHANNEL_ATTA_ID = "YOUR_ATTA_ID";
    }
}
