package com.tencent.grobot.core;

/**
 * A service that GRobotManager hands out by its class's simple name.
 */
public interface IService {
}
