/*
 * Engine bridge contract: send a data string and optionally report through IResult.
 */
package com.tencent.estv.ves.shadow.common;

public interface IGameCaller {

    void call(String data, IResult result);
}
