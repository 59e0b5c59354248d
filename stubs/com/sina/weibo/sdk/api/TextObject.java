// Stand-in for the Weibo open SDK: the text of a post.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
    public String title;
}
