/*
 * Implements every IActivityProxy callback as a no-op, so a proxy can extend it and override only
 * the Activity events it needs: lifecycle steps, results, permission answers, configuration and
 * memory changes, focus and back presses. The base keeps no state, so a subclass need not call
 * super.
 */
package com.tencent.grobot.api.proxy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * An Activity proxy that does nothing: proxies override what they handle.
 */
public class ActivityProxyBase implements IActivityProxy {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
    }

    /**
     * Reports the back press as not handled, so only a proxy that overrides this method takes it
     * over.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Nothing is created or restored here, so a subclass may override onCreate without calling
     * super.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onUserLeaveHint() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }
}
