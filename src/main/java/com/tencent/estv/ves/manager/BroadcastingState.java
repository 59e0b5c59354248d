/*
 * Int flags for broadcast status: 1 while broadcasting, 0 otherwise.
 */
package com.tencent.estv.ves.manager;

public class BroadcastingState{
    public static int BROADCASTING=1;
    public static int UNBROADCASTED=0;
}
