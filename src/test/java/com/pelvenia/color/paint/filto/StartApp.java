package com.pelvenia.color.paint.filto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start under Robolectric (not a test; run it with the README's start command):
 * starts the manifest's launcher activity, runs the main looper, follows each started activity and
 * writes a screenshot of each screen to target/screens/. The backend stand-in answers on a loopback port.
 * -Dfilto.clicks=id1,id2 taps those views (by id
 * name) on a screen that starts nothing by itself.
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
        String[] clicks = System.getProperty("filto.clicks", "").split(",");
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int screen = 0, click = 0;
        while (next != null && screen < 12) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            next = idleAndShoot(app, activity, new File(dir, String.format("%02d-%s.png", ++screen, type.getSimpleName())));
            while (next == null && click < clicks.length && !clicks[click].isEmpty()) {
                int id = app.getResources().getIdentifier(clicks[click++], "id", app.getPackageName());
                View view = activity.findViewById(id);
                if (view == null) break;
                view.performClick();
                next = idleAndShoot(app, activity, new File(dir, String.format("%02d-%s.png", ++screen, type.getSimpleName())));
            }
        }
    }

    private static Intent idleAndShoot(Application app, Activity activity, File png) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png);
        }
        return shadowOf(app).getNextStartedActivity();
    }
}
