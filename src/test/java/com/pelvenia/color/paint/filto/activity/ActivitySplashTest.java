/*
 * Drives the home screen under Robolectric. Each test builds the activity, lets 100 ms of
 * main-looper time pass, then clicks views inside the popup that the application shadow reports as
 * latest. Consent is read back from the shared BaseConfig instance, which keeps its value across
 * activity starts within one test. Started activities are taken from the application shadow's
 * queue in launch order. The tests cover the first-run consent popup, the settings and feedback
 * popups, and the photo and video buttons.
 */
package com.pelvenia.color.paint.filto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import app.prefs.BaseConfig;
import com.video.editor.filto.cn.R;
import java.security.Permission;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    /**
     * The application whose shadow records the popup windows shown and the activities started, so
     * the helpers below read both from here rather than from one activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs a fresh activity through its lifecycle to resumed, then advances the main looper by 100
     * ms so work it posted with a short delay has run before popups are checked; starting twice in
     * one test gives two separate activities.
     */
    private ActivitySplash start() {
        ActivitySplash activity = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /**
     * Only the most recent popup is reachable, so a test that opens a popup from inside another
     * popup must call this again afterwards, as the feedback test does.
     */
    private PopupWindow latestPopup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void firstRunAgreeStoresConsentAndLaterStartsSkipThePopup() {
        // No consent is stored yet, so the protocol popup is expected to be showing.
        start();
        PopupWindow protocol = latestPopup();
        assertTrue(protocol.isShowing());
        protocol.getContentView().findViewById(R.id.tv_agree).performClick();
        assertTrue(BaseConfig.Companion.getInstance().getUserAgreeProtocol());
        assertFalse(protocol.isShowing());

        // The second start sees the stored consent and creates no popup, so the latest popup is
        // still the dismissed first one.
        start();
        assertSame(protocol, latestPopup());
    }

    @Test
    public void firstRunRefuseEndsTheApp() {
        start();
        // System.exit must not end the test JVM, so this manager lets every other permission pass
        // and turns exit into an exception carrying the status; finally restores the old manager
        // for later tests.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            latestPopup().getContentView().findViewById(R.id.tv_refuse).performClick();
            fail("the process should end");
        } catch (SecurityException e) {
            // Status 0 means the refuse button asked for a normal exit.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // Refusing must not leave consent stored.
        assertFalse(BaseConfig.Companion.getInstance().getUserAgreeProtocol());
    }

    @Test
    public void settingsOpenTheirLinksAndShare() {
        ActivitySplash activity = start();
        activity.findViewById(R.id.iv_splash_setting).performClick();
        PopupWindow settings = latestPopup();
        assertTrue(settings.isShowing());
        // Rows and page names are paired by index: each row click must start one VIEW intent whose
        // address ends in the matching page name followed by .html.
        int[] rows = {R.id.rl_setting_terms_of_use, R.id.rl_setting_privacy_policy, R.id.rl_setting_copyright};
        String[] pages = {"termsofuse", "privacypolicy", "copyright"};
        for (int i = 0; i < rows.length; i++) {
            settings.getContentView().findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each pass reads only
            // the intent its own click started.
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://resource.cdn.example/file/zh/" + pages[i] + ".html", view.getDataString());
        }
        // Share goes through a chooser that wraps a plain-text SEND whose text carries the store
        // link for the app's package.
        settings.getContentView().findViewById(R.id.tv_setting_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=com.video.editor.filto.cn"));
        settings.getContentView().findViewById(R.id.iv_setting_back).performClick();
        assertFalse(settings.isShowing());
    }

    @Test
    public void feedbackSendsAnEmailThroughAChooser() {
        ActivitySplash activity = start();
        activity.findViewById(R.id.iv_splash_setting).performClick();
        // The feedback row opens a second popup, which replaces settings as the latest one.
        latestPopup().getContentView().findViewById(R.id.rl_setting_feedback).performClick();
        PopupWindow feedback = latestPopup();
        assertTrue(feedback.isShowing());
        feedback.getContentView().findViewById(R.id.v_email_action).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.send_email), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        assertEquals(app.getString(R.string.supportemail_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.supportemail_address), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body must carry the installed version name and the device model; the assert message
        // prints the body when the check fails.
        assertTrue(body, body.contains("1.0.2") && body.contains(Build.MODEL));

        // Another build reports its own version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
        feedback.getContentView().findViewById(R.id.v_email_action).performClick();
        // After the package info's version name is changed, a second click must report the new
        // value, which shows the version is read at click time rather than kept from the first
        // send.
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("1.1.0"));
    }

    @Test
    public void photoAndVideoOpenTheMediaPickerAndBackIsSwallowed() {
        // Buttons and media types are paired by index.
        int[] buttons = {R.id.view_action_photo, R.id.view_action_video};
        String[] types = {"photo", "video"};
        for (int i = 0; i < buttons.length; i++) {
            // Each pass starts a fresh activity, because the previous one finishes once the picker
            // opens.
            ActivitySplash activity = start();
            // Back with a null event returns true and leaves the activity running.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
            assertFalse(activity.isFinishing());
            activity.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(ActivityMediaSelect.class.getName(), next.getComponent().getClassName());
            assertEquals(types[i], next.getStringExtra("intent_media_select_type"));
            // The home screen finishes itself once the picker is started.
            assertTrue(activity.isFinishing());
        }
    }
}
