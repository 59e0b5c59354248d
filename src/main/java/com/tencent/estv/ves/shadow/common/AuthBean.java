/*
 * Plain data holder for the auth response kept in PluginDataHolder.authBean: tokens with their
 * expiry values, identifiers, a config map and address lists. Each GroupAp carries a type, an ap
 * string and a list of ports.
 */
package com.tencent.estv.ves.shadow.common;

import java.util.List;
import java.util.Map;

public class AuthBean {

    public String auth_token;
    public String access_token;
    public String refresh_token;
    public int encrypt_type;
    public int expire_in;
    public int refresh_token_expire_in;
    public String uuid;
    public String auth_key;
    public String[] api_ap_list;
    public Map<String, String> config_key;
    public GroupAp[] group_ap_list;

    public static class GroupAp {
        public int type;
        public String ap;
        public List<Integer> port_list;
    }
}
