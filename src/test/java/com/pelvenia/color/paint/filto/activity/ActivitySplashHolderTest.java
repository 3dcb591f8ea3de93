package com.pelvenia.color.paint.filto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.os.Looper;
import android.widget.FrameLayout;
import com.priletec.ads.KKSplashActivity;
import com.priletec.ads.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on Robolectric, so started activities are recorded rather than launched, and each screen is
 * built by hand from its recorded intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashHolderTest {

    @Test
    public void launcherShowsSplashAdThenOpensHome() {
        ActivitySplashHolder holder = Robolectric.buildActivity(ActivitySplashHolder.class).setup().get();
        // Runs the work posted during setup, so mediation init, splash load and show are done
        // before any started activity is looked for.
        shadowOf(Looper.getMainLooper()).idle();

        // Mediation init, splash load and show open the splash ad screen over the launcher.
        Intent adIntent = shadowOf(holder).getNextStartedActivity();
        assertEquals(KKSplashActivity.class.getName(), adIntent.getComponent().getClassName());
        KKSplashActivity ad = Robolectric.buildActivity(KKSplashActivity.class, adIntent).setup().get();
        FrameLayout container = ad.findViewById(R.id.sp_container);
        assertEquals(1, container.getChildCount());

        // When the ad is over, both the ad screen and the launcher make way for home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ad.isFinishing());
        assertTrue(holder.isFinishing());
        // Each call takes one started intent off the queue; the ad screen's was taken above, so
        // this is the next one the launcher started.
        Intent home = shadowOf(holder).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), home.getComponent().getClassName());
        // Building home from that exact intent checks it can be created without throwing.
        Robolectric.buildActivity(ActivitySplash.class, home).setup();
    }

    @Test
    public void splashAdScreenOpensFromAppContextInFullScreen() {
        // Started from the application context, as its doc allows, and asked for full screen.
        Application app = RuntimeEnvironment.getApplication();
        KKSplashActivity.startKKSplashActivity(app, true);
        Intent adIntent = shadowOf(app).getNextStartedActivity();
        KKSplashActivity ad = Robolectric.buildActivity(KKSplashActivity.class, adIntent).setup().get();

        // The ad container takes the whole screen height.
        DisplayMetrics dm = new DisplayMetrics();
        ad.getWindowManager().getDefaultDisplay().getMetrics(dm);
        FrameLayout container = ad.findViewById(R.id.sp_container);
        assertEquals(dm.heightPixels, container.getLayoutParams().height);
    }
}
