/*
 * Nested tab configuration: product_tab_list holds one EntryTab per product, each with
 * PrimaryTabList entries whose sub_tab_list holds TabBean items, plus a TabJumpBean pairing entry
 * values with tab ids.
 */
package com.tencent.estv.shadow.common.whitelist;

import java.util.List;

public class TabConfigBean {

    /**
     * Inner classes are not static, so creating one directly needs an enclosing TabConfigBean
     * instance.
     */
    public class PrimaryTabList {
        public String tab_id;
        public String name;
        public String id;//活动id
        public String icon;
        public String act_icon;
        public String url;
        public List<TabBean> sub_tab_list; //子tab列表
        public int tab_type;
        public int open_type;//打开方式
    }

    public class TabJumpBean {
        public String default_tab_id; //默认的tab id
        public List<JumpEntryBean> entry_list; //跳转列表
    }

    public class JumpEntryBean {
        public String entry; //入口
        public String tab_id; //跳转的tab id
    }

    public class EntryTab {
        public String product_id; // 产品id
        public String product_name;// 产品名称
        public int product_switch;// 产品开关
        public int product_type;// 产品类型
        public int h5_switch;//h5开关
        public String h5_url;//h5地址
        public List<PrimaryTabList> tab_list; //主tab列表
        /**
         * Starts as "-1" instead of null when no value is assigned.
         */
        public String default_tab_id = "-1"; //默认主tab
        public String sec_tabsize;//二级tab文字大小
        public String fir_tabsize;//一级tab文字大小
        public TabJumpBean tab_jump; //默认跳转的tab
    }

    public List<EntryTab> product_tab_list; // 多产品tab列表

}
