/*
 * Public-field holder for authentication data: tokens with their expiry values, keys, a config_key
 * map, and the api_ap_list and group_ap_list entries, each GroupAp holding an ap string, a type
 * and a port list.
 */
package com.tencent.estv.shadow.common.whitelist;

import java.util.List;
import java.util.Map;

/**
 * @brief: 鉴权信息
 */
public class AuthBean {
    public String access_token;
    public int expire_in;
    public int encrypt_type;
    public String auth_key;
    public String refresh_token;
    public int refresh_token_expire_in;
    public String auth_token;
    public String uuid;
    public Map<String, String> config_key;
    public String[] api_ap_list;
    public GroupAp[] group_ap_list;

    public static class GroupAp {
        public String ap;
        public int type;
        public List<Integer> port_list;
    }
}
