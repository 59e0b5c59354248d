/*
 * Result sink where success takes an int code and error takes a string code plus data.
 */
package com.tencent.estv.ves.shadow.common;

public interface IResult {

    void success(int code, String msg);

    void error(String errorCode, String msg, Object data);
}
