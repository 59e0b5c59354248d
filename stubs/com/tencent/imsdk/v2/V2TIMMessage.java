// Stand-in for the IM SDK's message type.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
}
