// Stand-in for the relocated Shadow plugin framework: a lookup of an apk that is not installed.
package com.tencent.estv.shadow.dynamic.host;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
