package com.pelvenia.color.paint.filto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import com.pelvenia.color.paint.filto.activity.ActivityMediaSelectTest;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Set;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a start under Robolectric (not a test; run it with the README's start command):
 * starts the manifest's launcher activity, runs the main looper, follows each started activity (the
 * one before is paused and stopped) and writes a screenshot of each screen to target/screens/. The
 * backend stand-in answers on a loopback port; the device's MediaStore holds one photo and one video
 * (the bundled splash clip, whose video track the device's media extractor knows), and the user grants storage access. As the
 * window system, it gives each shown SurfaceView its surface, with {@link WindowEgl} as the display's EGL. -Dfilto.clicks=id1,id2 taps those views (by id name, in the screen or its
 * latest popup; a list taps its first item that shows something) on a screen that starts nothing by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = StartApp.WindowEgl.class)
public class StartApp {
    /**
     * Static and shared by every screen, so each SurfaceView is given its surface only once during
     * the whole run.
     */
    private static final Set<SurfaceView> surfaces = new java.util.HashSet<>();

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out; // the device's log
        // Both URLs point at the same loopback server.
        System.setProperty("backend.url", backend.BackendServer.start());
        System.setProperty("media.url", System.getProperty("backend.url"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addMedia(app);
        // An unset property becomes one empty entry, which the click loop treats as the end of the
        // list.
        String[] clicks = System.getProperty("filto.clicks", "").split(",");
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> current = null;
        int screen = 0, click = 0;
        // At most 16 screenshots are taken; the run also ends once a screen starts nothing and no
        // click is left.
        while (next != null && screen < 16) {
            if (next.getComponent() == null) { // permission requests, browser, settings: not followed
                next = shadowOf(app).getNextStartedActivity();
                continue;
            }
            // The screen's class comes from the started intent's explicit component.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The lifecycle order is: the old activity is paused before the new one is set up,
            // then stopped, and destroyed only if it finished itself.
            if (current != null) current.pause();
            ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next).setup();
            if (current != null) {
                current.stop();
                if (current.get().isFinishing()) current.destroy();
            }
            current = started;
            Activity activity = current.get();
            // The activity that this screen started on its own, if any, decides the next loop
            // round.
            next = idleAndShoot(app, activity, new File(dir, String.format("%02d-%s.png", ++screen, type.getSimpleName())));
            // Clicks are used only on a screen that started nothing. Each click is consumed even
            // when its view is missing, and a missing view ends the click loop.
            while (next == null && click < clicks.length && !clicks[click].isEmpty()) {
                int id = app.getResources().getIdentifier(clicks[click++], "id", app.getPackageName());
                // This is taken before the tap, so a popup the tap opens can be told apart from
                // one that was already showing.
                PopupWindow popup = shadowOf(app).getLatestPopupWindow();
                View view = activity.findViewById(id);
                if (view == null && popup != null && popup.isShowing()) view = popup.getContentView().findViewById(id);
                if (view == null) break;
                // For a container that cannot be clicked, such as a list, the first child that can
                // be clicked and shows something is tapped; if there is none, the container itself
                // is tapped.
                if (view instanceof ViewGroup && !view.isClickable()) {
                    ViewGroup list = (ViewGroup) view;
                    for (int i = 0; i < list.getChildCount(); i++) {
                        View item = list.getChildAt(i);
                        if (item.isClickable() && showsSomething(item)) { view = item; break; }
                    }
                }
                view.performClick();
                next = idleAndShoot(app, activity, new File(dir, String.format("%02d-%s.png", ++screen, type.getSimpleName())));
                PopupWindow opened = shadowOf(app).getLatestPopupWindow();
                if (next == null && opened != popup && opened != null && opened.isShowing()) {
                    // A popup that the tap opened, such as a save's progress: its work runs until it closes.
                    for (int i = 0; i < 600 && opened.isShowing(); i++) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                        Thread.sleep(100);
                    }
                    // A popup still open after the wait gets no extra screenshot; the next click
                    // follows.
                    if (!opened.isShowing()) {
                        next = idleAndShoot(app, activity, new File(dir, String.format("%02d-%s.png", ++screen, type.getSimpleName())));
                    }
                }
            }
        }
    }

    /**
     * The display's EGL as a GLSurfaceView's GL thread reaches it. Robolectric has no EGL10 (its
     * classes stay outside the sandbox, with no native code), so the thread's EGL helper gets a context
     * and window surface that always succeed; drawing goes to Robolectric's GL calls, which draw nothing.
     */
    @Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
    public static class WindowEgl {
        @RealObject private Object helper;

        @Implementation protected void start() {
            // Only a non-null config is set. No display or context is created.
            ReflectionHelpers.setField(helper, "mEglConfig", new EGLConfig() {});
        }

        @Implementation protected boolean createSurface() { return true; }

        @Implementation protected GL createGL() { // the sandbox has its own GL, but GL10 comes from outside
            // Each call returns its return type's zero value: 0 for int calls such as glGetError,
            // false for boolean, and null for objects and void.
            return (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[] {GL.class, GL10.class},
                (gl, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                    ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);
        }

        /**
         * Reporting success makes every buffer swap appear to have worked.
         */
        @Implementation protected int swap() { return EGL10.EGL_SUCCESS; }
        @Implementation protected void destroySurface() {}
        @Implementation protected void finish() {}
    }

    /** A shown view that is not a container, or a container holding one: what a user could see and tap. */
    private static boolean showsSomething(View view) {
        // Hidden or zero-sized views show nothing. A container counts only through a child that
        // shows something.
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return false;
        if (!(view instanceof ViewGroup)) return true;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsSomething(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** As the window system: each laid-out SurfaceView that has not had its surface gets it, at its size. */
    public static void giveSurfaces(View view, Set<SurfaceView> given) {
        // The size check waits for layout, and add returns false for a view already served, so
        // callbacks run once per view.
        if (view instanceof SurfaceView && view.getWidth() > 0 && view.getHeight() > 0 && given.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // surfaceCreated comes before surfaceChanged, in the same order a window gives them.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) giveSurfaces(((ViewGroup) view).getChildAt(i), given);
        }
    }

    private static void addMedia(Application app) throws Exception {
        File video = new File(app.getFilesDir(), "sample.mp4");
        try (InputStream in = app.getAssets().open("splash.mp4")) {
            Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MediaFormat track = MediaFormat.createVideoFormat("video/avc", 360, 640);
        track.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        // The extractor's 2,000,000 µs here matches the 2000 ms stored in the MediaStore row
        // below.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), track, new byte[4096]);
        Robolectric.setupContentProvider(ActivityMediaSelectTest.MediaProvider.class, MediaStore.AUTHORITY);
        // MediaStore dates are stored in seconds.
        long now = System.currentTimeMillis() / 1000;
        ActivityMediaSelectTest.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.getPath(), "video/mp4", now, 360, 640, 2000, 0);

        File photo = new File(app.getFilesDir(), "sample.png");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(64, 160, 220));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityMediaSelectTest.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.getPath(), "image/png", now, 640, 480, 0, 0);
    }

    private static Intent idleAndShoot(Application app, Activity activity, File png) throws Exception {
        // Thirty rounds of 100 ms give 3 s of looper time. The 10 ms real sleeps let background
        // threads move forward.
        for (int i = 0; i < 30; i++) { // 3 s of the app's time; background work runs meanwhile
            giveSurfaces(activity.getWindow().getDecorView(), surfaces);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        View decor = activity.getWindow().getDecorView();
        // A window that is not laid out gets no screenshot, but started activities are still
        // collected.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            if (popup != null && popup.isShowing()) {
                // The popup is drawn over the screen's bitmap, at the bitmap's origin.
                popup.getContentView().getRootView().draw(new Canvas(bitmap));
            }
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png);
        }
        // Reading the next started activity also removes it from the queue, so each start is
        // followed only once.
        return shadowOf(app).getNextStartedActivity();
    }
}
