package com.prilenex.worldtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilenex.worldtv.ads.InterstitialAdLoader;
import com.prilenex.worldtv.ads.RewardedAdLoader;
import com.prilenex.worldtv.ads.banner.BannerSwitcher;
import com.prilenex.worldtv.server.FavoriteChannelsHelper;
import com.prilenex.worldtv.server.FavoriteStationsHelper;
import com.prilenex.worldtv.server.tracking.UserTrackingApi;
import com.prilenex.worldtv.stub.BackendStub;
import com.prilenex.worldtv.util.FirebaseRemoteConfigUtil;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Runs the app as its user would under Robolectric: backend stand-in, launcher, started activities, visible texts. */
public final class Screens {
    private static BackendStub backend;

    private Screens() {
    }

    /** The one backend stand-in of this JVM; the app's URL settings point at it before the app's classes load. */
    public static synchronized BackendStub backend() throws Exception {
        if (backend == null) {
            backend = BackendStub.start(0);
            System.setProperty("worldtv.backend", backend.host());
            System.setProperty("worldtv.backend.https", "false");
            System.setProperty("worldtv.tracking.url", backend.baseUrl() + "/user");
        }
        return backend;
    }

    public static synchronized void stopBackend() {
        backend.stop();
    }

    public static synchronized void restartBackend() throws Exception {
        backend = BackendStub.start(backend.port());
    }

    /**
     * Forgets the singletons a former test's application left behind, once none of its user posts or backend
     * calls is still running (their answers would land in the next application's preferences).
     */
    public static void reset() throws Exception {
        waitFor(Screens::callsDone);
        for (Class<?> c : new Class<?>[]{PreferenceUtil.class, FavoriteChannelsHelper.class, FavoriteStationsHelper.class,
                FirebaseRemoteConfigUtil.class, InterstitialAdLoader.class, RewardedAdLoader.class, BannerSwitcher.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** True once none of the app's backend calls or user posts is running. */
    public static boolean callsDone() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http")
                || Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(UserTrackingApi.class.getName())));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; false after 15 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The next activity the app starts, waited for. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The launcher activity of the manifest, created, started and resumed. */
    public static Activity launch() throws Exception {
        return open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Waits until the activity shows the text. */
    public static boolean shows(Activity activity, String text) {
        return waitFor(() -> texts(activity).contains(text));
    }

    /** The texts of the activity's visible views, one per line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
