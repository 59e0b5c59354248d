/*
 * Singleton registry built at class load with one ImageService and one VoiceService, keyed by
 * simple class name. The map is filled only in the constructor, and an unknown name yields null.
 */
package com.tencent.grobot.core;

import com.tencent.grobot.image.ImageService;
import com.tencent.grobot.voice.VoiceService;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the SDK's services by the simple name of their class.
 */
public class GRobotManager {
    private static final GRobotManager INSTANCE = new GRobotManager();

    private final Map<String, IService> services = new HashMap<>();

    private GRobotManager() {
        services.put(ImageService.class.getSimpleName(), new ImageService());
        services.put(VoiceService.class.getSimpleName(), new VoiceService());
    }

    public static GRobotManager getInstance() {
        return INSTANCE;
    }

    public IService getServices(String name) {
        return services.get(name);
    }
}
