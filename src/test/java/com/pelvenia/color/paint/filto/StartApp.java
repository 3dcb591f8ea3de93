package com.pelvenia.color.paint.filto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import com.pelvenia.color.paint.filto.activity.ActivityMediaSelectTest;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start under Robolectric (not a test; run it with the README's start command):
 * starts the manifest's launcher activity, runs the main looper, follows each started activity (the
 * one before is paused and stopped) and writes a screenshot of each screen to target/screens/. The
 * backend stand-in answers on a loopback port; the device's MediaStore holds one photo, and the user
 * grants storage access. -Dfilto.clicks=id1,id2 taps those views (by id name, in the screen or its
 * latest popup; a list taps its first item) on a screen that starts nothing by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.setProperty("backend.url", backend.BackendServer.start());
        System.setProperty("media.url", System.getProperty("backend.url"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPhoto(app);
        String[] clicks = System.getProperty("filto.clicks", "").split(",");
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> current = null;
        int screen = 0, click = 0;
        while (next != null && screen < 16) {
            if (next.getComponent() == null) { // permission requests, browser, settings: not followed
                next = shadowOf(app).getNextStartedActivity();
                continue;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            if (current != null) current.pause();
            ActivityController<? extends Activity> started = Robolectric.buildActivity(type, next).setup();
            if (current != null) {
                current.stop();
                if (current.get().isFinishing()) current.destroy();
            }
            current = started;
            Activity activity = current.get();
            next = idleAndShoot(app, activity, new File(dir, String.format("%02d-%s.png", ++screen, type.getSimpleName())));
            while (next == null && click < clicks.length && !clicks[click].isEmpty()) {
                int id = app.getResources().getIdentifier(clicks[click++], "id", app.getPackageName());
                PopupWindow popup = shadowOf(app).getLatestPopupWindow();
                View view = activity.findViewById(id);
                if (view == null && popup != null && popup.isShowing()) view = popup.getContentView().findViewById(id);
                if (view == null) break;
                if (view instanceof ViewGroup && !view.isClickable()) {
                    ViewGroup list = (ViewGroup) view;
                    for (int i = 0; i < list.getChildCount(); i++) {
                        if (list.getChildAt(i).isClickable()) { view = list.getChildAt(i); break; }
                    }
                }
                view.performClick();
                next = idleAndShoot(app, activity, new File(dir, String.format("%02d-%s.png", ++screen, type.getSimpleName())));
            }
        }
    }

    private static void addPhoto(Application app) throws Exception {
        Robolectric.setupContentProvider(ActivityMediaSelectTest.MediaProvider.class, MediaStore.AUTHORITY);
        File photo = new File(app.getFilesDir(), "sample.png");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(64, 160, 220));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put("_data", photo.getPath());
        row.put("mime_type", "image/png");
        row.put("date_modified", System.currentTimeMillis() / 1000);
        row.put("width", 640);
        row.put("height", 480);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    private static Intent idleAndShoot(Application app, Activity activity, File png) throws Exception {
        for (int i = 0; i < 30; i++) { // 3 s of the app's time; background work runs meanwhile
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            if (popup != null && popup.isShowing()) {
                popup.getContentView().getRootView().draw(new Canvas(bitmap));
            }
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png);
        }
        return shadowOf(app).getNextStartedActivity();
    }
}
