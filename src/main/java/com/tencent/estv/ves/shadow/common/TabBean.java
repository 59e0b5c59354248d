/*
 * Describes one menu tab and is also the element type of PrimaryTabList.sub_tab_list.
 * isRedPotVisible is a boxed Boolean, so it can be null and must be checked before unboxing.
 */
package com.tencent.estv.ves.shadow.common;

public class TabBean {
    public String name; // 菜单名称
    public String id;// 菜单对应的productId
    public String tabid; //tabId
    public String url;//路由地址
    public String icon; //图标
    public String act_icon;
    public int tab_type;//0   普通 HTML; 1  掌控原生; 2 掌控H5; 3 原生; 4 组件; 5 开音视频插件; 6 开游戏插件
    public Boolean isRedPotVisible;


    /**
     * Fills every field in declaration order. The tabType parameter lands in the snake_case field
     * tab_type.
     */
    public TabBean(String name, String id,String tabid, String url, String icon, String act_icon, int tabType, Boolean isRedPotVisible) {
        this.name = name;
        this.id = id;
        this.tabid = tabid;
        this.url = url;
        this.icon = icon;
        this.act_icon = act_icon;
        this.tab_type = tabType;
        this.isRedPotVisible = isRedPotVisible;
    }
}
