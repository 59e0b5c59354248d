import android.os.Looper
import app.cyriren.util.CyrirenUtil
import app.cyriren.util.MMKVUtil
import backend.BackendStandIn
import com.alletia.cyriren.utils.net.CoreNet
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, as the app's callbacks arrive there. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Starts [backend] and the app's shared parts as the app's start does, pointed at it. */
fun startApp(backend: BackendStandIn) {
    val app = RuntimeEnvironment.getApplication()
    // as Android sets it for an arm64 install
    app.applicationInfo.nativeLibraryDir = "${app.dataDir}/lib/arm64"
    MMKVUtil.init(app)
    CyrirenUtil.init(app, false)
    backend.start()
    CoreNet.getInstance().setEnv(2)
}
