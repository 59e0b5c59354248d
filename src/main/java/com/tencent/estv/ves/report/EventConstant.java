/*
 * Groups string constants for event reporting. Channel holds the reporting channel's identifiers,
 * and EventCode holds event names that each begin with "box_tv_", named for auth, skin key, plugin
 * fetch and load, tab list and initialization.
 */
package com.tencent.estv.ves.report;

public class EventConstant {

    public static class Channel {
        public static final String BUSINESS_CHANNEL_ATTA_ID = "YOUR_ATTA_ID";
        public static final String BUSINESS_CHANNEL_TOKEN = "YOUR_CHANNEL_TOKEN";
        public static final String BUSINESS_APP_KEY = "YOUR_APP_KEY";
    }

    public static class EventCode {
        public static final String BOX_TV_AUTH = "box_tv_auth";
        public static final String BOX_TV_GET_SKIN_KEY = "box_tv_getskinkey";
        public static final String BOX_TV_GET_PLUGIN = "box_tv_getplugin";
        public static final String BOX_TV_LOAD_PLUGIN = "box_tv_loadplugin";
        public static final String BOX_TV_GET_TAB_LIST = "box_tv_gettablist";
        public static final String BOX_TV_INITIAL = "box_tv_initial";
    }
}
