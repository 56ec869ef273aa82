/*
 * Stands in for Retrofit's Android platform, which it picks only on a Dalvik VM: on a phone, the
 * answers of enqueued calls reach the screens on the main thread; on the JVM under Robolectric
 * Retrofit would hand them over on OkHttp's threads. This shadow of retrofit2.Platform posts them
 * to the main looper. Use with @Config(shadows = MainThreadCallbacks.class,
 * instrumentedPackages = "retrofit2").
 */
package solnora.apps.astute.lockvue.host;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class MainThreadCallbacks {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
