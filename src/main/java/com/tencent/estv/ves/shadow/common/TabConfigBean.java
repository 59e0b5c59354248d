/*
 * Holds the tab configuration tree: product_tab_list holds one EntryTab per product, each with
 * primary tabs that hold TabBean sub-tabs, plus a TabJumpBean whose entries map an entry name to a
 * tab id. Any list may be null when absent.
 */
package com.tencent.estv.ves.shadow.common;

import java.util.List;

public class TabConfigBean {
    public List<EntryTab> product_tab_list;

    /**
     * The nested classes are inner, not static, so each instance holds a reference to an enclosing
     * TabConfigBean and cannot be created without one.
     */
    public class EntryTab {
        public String product_id;
        public String product_name;
        public int product_type; // 0 网页
        public int product_switch; //0 业务关闭 1 业务开
        public int h5_switch; //0 H5关闭 1 H5开
        public String fir_tabsize;
        public String sec_tabsize;
        public String h5_url; //掌控 SDK，H5域名
        /**
         * Reads "-1" unless assigned. TabJumpBean's default_tab_id has no such default and starts
         * null.
         */
        public String default_tab_id = "-1";
        public List<PrimaryTabList> tab_list;
        public TabJumpBean tab_jump;
    }

    public class PrimaryTabList{
        public String name; // 菜单名称
        public String id; // 菜单对应的URL
        public String tab_id; //　tab的id
        public String url; //pad/phone
        public String icon;
        public String act_icon;
        public int tab_type;    // 0 普通HTML 1 掌控原生tab 2 H5
        public int open_type;   // 0 页面内打开 1 弹出 2 外部链接 3 当前webview打开
        /**
         * Reuses TabBean for second-level entries, so the same fields describe both menu levels.
         */
        public List< TabBean > sub_tab_list; // 二级菜单列表
    }


    public class TabJumpBean{

        /**
         * entry : click
         * tab_id :
         */

        public String default_tab_id;
        public List<JumpEntryBean> entry_list;
    }

    public class JumpEntryBean{
        /**
         * Pairs an entry name with the tab_id to open for it.
         */
        public String entry;
        public String tab_id;
    }
}
