/*
 * Tests ActivityMediaSelect against a ContentProvider registered at MediaStore's authority and
 * backed by an in-memory SQLite database. Rows go in through insert(), which StartApp also uses
 * for its media. Each test opens the picker and, once storage access is granted, polls the looper
 * until its grid fills. It then compares the grid's normal cells with MediaSource values. The
 * cases covered are a denied permission leading to the app settings and back, photo ordering with
 * an ad cell, which video types are kept and how durations show, the empty view, and opening the
 * editor with a picked item.
 */
package com.pelvenia.color.paint.filto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.editor.adapter.MediaAdapter;
import app.prefs.BaseConfig;
import com.pelvenia.color.paint.filto.bean.MediaSource;
import com.video.editor.filto.cn.R;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityMediaSelectTest {

    /** The device's MediaStore: one SQLite table per media kind ("images", "video"). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each provider instance has its own database, so registering a new provider per test
         * starts each test with no rows.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database that lives only as long as
            // this object.
            db = SQLiteDatabase.create(null);
            // The table names match the second path segment of the MediaStore external images and
            // video URIs.
            for (String t : new String[] {"images", "video"}) {
                db.execSQL("CREATE TABLE " + t + " (_data TEXT, mime_type TEXT, date_modified INTEGER,"
                        + " width INTEGER, height INTEGER, duration INTEGER, orientation INTEGER)");
            }
            return true;
        }

        private static String table(Uri uri) { return uri.getPathSegments().get(1); }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query takes no grouping, and the caller's sort order is passed through
            // unchanged.
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI; SQLite's insert returns -1 on failure, which
            // gives a URI ending in -1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        /** A scan indexes the file under its kind, as the device's media scanner does. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                // Only names ending in .mp4 count as video; anything else is stored as an
                // image/png row.
                boolean video = arg.endsWith(".mp4");
                ContentValues row = new ContentValues();
                row.put("_data", arg);
                row.put("mime_type", video ? "video/mp4" : "image/png");
                // Dates are kept in seconds; a missing file has lastModified 0 and so gets date 0.
                row.put("date_modified", new File(arg).lastModified() / 1000);
                // The new row's URI comes back under EXTRA_STREAM, and any other method gets an
                // empty Bundle.
                out.putParcelable(Intent.EXTRA_STREAM, insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
            }
            return out;
        }

        /**
         * The type is unknown, and delete and update change nothing and report 0 rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // This registration runs before every test, giving each one a fresh and empty provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** A row in the device's MediaStore (also the start's media). */
    public static void insert(Uri table, String path, String mime, long date, int w, int h, long duration, int orientation) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("mime_type", mime);
        v.put("date_modified", date);
        v.put("width", w);
        v.put("height", h);
        v.put("duration", duration);
        v.put("orientation", orientation);
        // The row goes through the content resolver, so a provider must already be registered at
        // MediaStore.AUTHORITY, as setUp and StartApp do before inserting.
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
    }

    private ActivityController<ActivityMediaSelect> open(String type) {
        // The type extra is "photo" or "video".
        Intent intent = new Intent(app, ActivityMediaSelect.class).putExtra("intent_media_select_type", type);
        return Robolectric.buildActivity(ActivityMediaSelect.class, intent).setup();
    }

    private void idle() {
        // idleFor moves the looper clock 50 ms ahead and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Opens the picker with the permission granted and waits for its grid. */
    private RecyclerView grid(String type) throws InterruptedException {
        // Access is granted before the picker opens, so it takes the granted path straight away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityMediaSelect activity = open(type).get();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_permission).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_media_component_group).getVisibility());
        // The loop tries up to 100 rounds of 50 ms looper time plus a 20 ms real sleep, waiting
        // for the loading to bind a child.
        for (int i = 0; i < 100; i++) {
            idle();
            RecyclerView rv = activity.findViewById(R.id.rl_media);
            if (rv != null && rv.getAdapter() != null && rv.getChildCount() > 0) return rv;
            Thread.sleep(20);
        }
        throw new AssertionError("no grid");
    }

    /**
     * This keeps only "normal" cells, dropping ad cells, in the adapter's order.
     */
    private static List<MediaSource> media(RecyclerView rv) {
        List<MediaSource> list = new ArrayList<>();
        for (MediaSource s : ((MediaAdapter) rv.getAdapter()).getData()) {
            if (s.getBeanType().equals("normal")) list.add(s);
        }
        return list;
    }

    @Test
    public void deniedPermissionLeadsToTheAppSettingsAndBack() {
        ActivityController<ActivityMediaSelect> controller = open("photo");
        ActivityMediaSelect activity = controller.get();
        // With no permission granted, the permission layout shows instead of the media.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_permission).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.id_media_component_group).getVisibility());
        // The picker asks for storage access with request code 999.
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));

        // The test reports both permissions as denied, as the system dialog would.
        activity.onRequestPermissionsResult(999,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        View action = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull("snackbar", action);
        action.performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // A pause and resume after the grant must bring the media back, so the permission is
        // checked again on resume.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_permission).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_media_component_group).getVisibility());
    }

    @Test
    public void grantedPermissionShowsThePhotosNewestFirstAndAnAdCell() throws Exception {
        BaseConfig.Companion.getInstance().setUserAgreeProtocol(true);
        Robolectric.buildActivity(ActivitySplash.class).setup(); // home preloads the album ads
        idle();
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/a.jpg", "image/jpeg", 1, 40, 30, 0, 0);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/b.png", "image/png", 3, 20, 10, 0, 0);
        // Dates 1, 3 and 2 make b newest; the expected list leaves out c.gif, so the picker must
        // drop GIFs.
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/c.gif", "image/gif", 2, 20, 10, 0, 0);
        RecyclerView rv = grid("photo");
        assertEquals(Arrays.asList(new MediaSource("/sdcard/b.png", "photo", 3, 0, 20, 10, 0, "normal"),
                new MediaSource("/sdcard/a.jpg", "photo", 1, 0, 40, 30, 0, "normal")), media(rv));
        // The ad cell sits at adapter position 0, ahead of the photos.
        assertEquals("ad", ((MediaAdapter) rv.getAdapter()).getData().get(0).getBeanType());
        ViewGroup ad = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fl_ad_holder);
        assertTrue(ad.getVisibility() == View.VISIBLE && ad.getChildCount() > 0);
    }

    @Test
    public void videoQueryKeepsMp4ThreeGpAndMovWithDurations() throws Exception {
        Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // With orientation 90, this 1920x1080 row is expected back as 1080x1920, so width and
        // height swap.
        insert(video, "/sdcard/a.mp4", "video/mp4", 1, 1920, 1080, 61000, 90);
        insert(video, "/sdcard/b.3gp", "video/3gpp", 2, 176, 144, 3000, 0);
        insert(video, "/sdcard/c.mov", "video/quicktime", 3, 640, 480, 5000, 0);
        // The .mkv row is missing from the expected list, so only the MP4, 3GP and MOV types
        // remain.
        insert(video, "/sdcard/d.mkv", "video/x-matroska", 4, 640, 480, 5000, 0);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // +5:30 must not shift the minutes
        RecyclerView rv;
        try {
            rv = grid("video");
        } finally {
            // The default zone is restored even if the grid never appears.
            TimeZone.setDefault(zone);
        }
        // Newest first by date: 3, 2, 1.
        assertEquals(Arrays.asList(new MediaSource("/sdcard/c.mov", "video", 3, 5000, 640, 480, 0, "normal"),
                new MediaSource("/sdcard/b.3gp", "video", 2, 3000, 176, 144, 0, "normal"),
                new MediaSource("/sdcard/a.mp4", "video", 1, 61000, 1080, 1920, 90, "normal")), media(rv));
        // Ad cells can come before the media, so the first normal item's adapter position is
        // looked up.
        int first = ((MediaAdapter) rv.getAdapter()).getData().indexOf(media(rv).get(0));
        TextView duration = rv.findViewHolderForAdapterPosition(first).itemView.findViewById(R.id.tv_video_duration);
        // 5000 ms shows as 00:05.
        assertEquals("00:05", duration.getText().toString());
    }

    @Test
    public void emptyLibraryShowsTheEmptyView() throws Exception {
        RecyclerView rv = grid("photo");
        // With no rows, the grid holds a single child, the empty view.
        assertEquals(1, rv.getChildCount());
        assertEquals(app.getString(R.string.media_empty), findText(rv.getChildAt(0)));
    }

    /**
     * This follows first children down to a TextView; a leaf that is not a TextView throws a
     * ClassCastException.
     */
    private static String findText(View v) {
        return v instanceof TextView ? ((TextView) v).getText().toString()
                : findText(((ViewGroup) v).getChildAt(0));
    }

    @Test
    public void pickingAnItemOpensTheEditorWithIt() throws Exception {
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/a.jpg", "image/jpeg", 1, 40, 30, 0, 0);
        RecyclerView rv = grid("photo");
        List<MediaSource> data = ((MediaAdapter) rv.getAdapter()).getData();
        MediaSource picked = media(rv).get(0);
        rv.findViewHolderForAdapterPosition(data.indexOf(picked)).itemView.performClick();
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMediaEdit.class.getName(), editor.getComponent().getClassName());
        // The editor gets the same MediaSource, which must compare equal, as its "bean" extra.
        assertEquals(picked, editor.getParcelableExtra("bean"));
        // The picker finishes once the editor is started.
        assertTrue(((android.app.Activity) rv.getContext()).isFinishing());
    }
}
