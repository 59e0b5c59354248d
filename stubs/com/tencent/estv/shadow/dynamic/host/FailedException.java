// Stand-in for the relocated Shadow plugin framework: a lookup of an installed apk that failed.
package com.tencent.estv.shadow.dynamic.host;

public class FailedException extends Exception {
    public FailedException(String message) {
        super(message);
    }
}
