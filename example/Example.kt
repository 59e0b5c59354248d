import backend.BackendStandIn
import com.alletia.flutter.CyrirenSDK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val backend = BackendStandIn()
        startApp(backend)
        val android = Android()
        val app = RuntimeEnvironment.getApplication()
        CyrirenSDK.launchClub(app, "/club?openid=o1&ticket=t1")
        android.settle()
        println("activities: ${android.activities}")
        backend.stop()
    }
}
