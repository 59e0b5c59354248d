// Stand-in for the host game engine's splash activity: there is no engine behind it. Agreeing in
// the consent dialog ends its consent step, and the splash finishes to hand over to the game.
package com.evrivel.ue4;

import android.app.Activity;

public class SplashActivity extends Activity {

    public void finishAuthorityDialogFlow() {
        finish();
    }
}
