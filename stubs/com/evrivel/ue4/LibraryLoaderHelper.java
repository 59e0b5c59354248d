// Stand-in for the host game engine's native-library loader helper. The engine is not part of
// this build, so it installs nothing and says so; the club's own SoInjector then does the work.
package com.evrivel.ue4;

import android.content.Context;

public final class LibraryLoaderHelper {
    private LibraryLoaderHelper() {
    }

    public static boolean installNativeLibraryAB(Context context, String libraryDir) {
        return false;
    }
}
