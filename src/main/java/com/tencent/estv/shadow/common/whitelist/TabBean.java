/*
 * One tab entry whose fields the constructor sets all at once.
 */
package com.tencent.estv.shadow.common.whitelist;

public class TabBean {

    public String name;
    public String id; // 活动id
    public String tabid; // 外层tabid
    public String url;
    public String icon;
    public String act_icon;
    public int tab_type;
    /**
     * Boxed Boolean, so it can be null apart from false; unboxing a null value into a boolean
     * throws NullPointerException.
     */
    public Boolean isRedPotVisible;//红点  true为有
    public int open_type;//打开方式

    public TabBean(String name, String id, String tabid, String url, String icon, String act_icon, int tab_type, Boolean isRedPotVisible, int open_type) {
        this.name = name;
        this.id = id;
        this.tabid = tabid;
        this.url = url;
        this.icon = icon;
        this.act_icon = act_icon;
        this.tab_type = tab_type;
        this.isRedPotVisible = isRedPotVisible;
        this.open_type = open_type;
    }
}
