/*
 * Plain data holder for a message-box reply: seq, is_remain and a list of messages, each with a
 * type and a content string. The SerializedName annotations fix the JSON keys, so Java fields can
 * be renamed without changing the parsed format. Both toString methods only format values for
 * logging.
 */
package com.tencent.estv.livesdk.pluginproc.bean;

import com.tencent.estv.http.gson.annotations.SerializedName;

import java.util.List;

public class EntryMessageBoxBean {

    /**
     * 最后一条消息的时间戳
     */
    @SerializedName("seq")
    public long seq;

    /**
     * 消息是否为空，0表示为空，1表示不为空
     */
    @SerializedName("is_remain")
    public int isRemain;

    /**
     * May be null; toString prints that as null, which is distinct from an empty list's [].
     */
    @SerializedName("message_list")
    public List<MessageBean> messageList;

    public static class MessageBean{
        /**
         * 消息类型，1-用户消息;2-投票消息
         */
        @SerializedName("message_type")
        public int messageType;

        /**
         * 消息跳转内容
         */
        @SerializedName("message_content")
        public String messageContent;

        @Override
        public String toString() {
            return "MessageBean{" +
                    "messageType=" + messageType +
                    ", messageContent='" + messageContent + '\'' +
                    '}';
        }
    }


    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder("EntryMessageBoxBean{");
        stringBuilder.append("seq=").append(seq);
        stringBuilder.append(", isRemain=").append(isRemain);
        stringBuilder.append(", messageList=");
        // Each element is printed through MessageBean.toString, e.g. one message of type 2 gives
        // [MessageBean{messageType=2, messageContent='x'}].
        if (messageList == null) stringBuilder.append("null");
        else {
            stringBuilder.append("[");
            for (int i = 0; i < messageList.size(); ++i) {
                if (i > 0) stringBuilder.append(", ");
                stringBuilder.append(messageList.get(i));
            }
            stringBuilder.append("]");
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
