/*
 * Checks FilterViewModel against a local backend started once for the class. An update check
 * fetches categories and packages, stores them, writes a package cache file and merges server
 * packages into the bundled ones. Other tests cover a failed cache write, a refused request,
 * category filtering, merge ordering and effect loading. Update checks finish asynchronously, so
 * tests poll the categories LiveData through awaitCategories, which also drains the main looper.
 * Tests that assert the stored server timestamp first reset it to 0, so the value they check can
 * only come from that run.
 */
package app.editor.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.prefs.BaseConfig;
import app.resource.PackageUnzipper;
import backend.BackendServer;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.pelvenia.color.paint.filto.ZApp;
import com.pelvenia.color.paint.filto.bean.BeanEffectItem;
import com.pelvenia.color.paint.filto.bean.BeanFilterCategory;
import com.pelvenia.color.paint.filto.bean.Content;
import com.pelvenia.color.paint.filto.bean.Effect;
import com.pelvenia.color.paint.filto.bean.Item;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.TimeoutKt;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterViewModelTest {
    /**
     * Root URL of the local backend, shared by every test; cached package download URLs are
     * expected to start with it.
     */
    private static String baseUrl;

    @BeforeClass
    public static void startBackend() throws Exception {
        baseUrl = BackendServer.start();
        // The backend URL is set as a system property in @BeforeClass, so it is in place before
        // any test builds a model.
        System.setProperty("backend.url", baseUrl);
    }

    @Test
    public void updateCheckStoresCategoriesAndPackagesThenMergesBundledOnes() throws Exception {
        // Starting from 0 means the timestamp asserted below can only have been written by this
        // check.
        BaseConfig.Companion.setServerDataTimeStamp(0L);
        FilterViewModel vm = new FilterViewModel();
        vm.checkUpdate("photo");

        // Categories are read back from Room, sorted by sequence, after the "All" entry.
        assertEquals(Arrays.asList(-1L, 1L, 2L), ids(awaitCategories(vm)));
        // Index 1 is the first server category, because the "All" entry with id -1 sits at index
        // 0.
        assertEquals("Vintage", vm.getCategories().getValue().get(1).getName());
        // The package step runs last, so its timestamp is the one kept.
        assertEquals(1700000500000L, BaseConfig.Companion.getServerDataTimeStamp());
        // The cache is a plain file in the app cache dir, read as UTF-8 text.
        String cache = new String(Files.readAllBytes(new File(ZApp.getInstance().getCacheDir(), "cache_package").toPath()), "UTF-8");
        // The cached entry keeps the full download URL built from the backend root, not a relative
        // path.
        assertTrue(cache.contains(baseUrl + "files/filters/film_01.zip"));

        // The server's "retro" joins the bundled one (name, category, its extra filter); "Film" is server-only.
        assertEquals(Arrays.asList("Retro", "mood", "Film"), names(new ArrayList<BaseNode>(vm.getItems())));
        // The merged Retro holds the bundled filters plus the server's extra one, which comes last
        // because its sequence is 4.
        List<Content> retro = vm.getItems().get(0).getContent();
        assertEquals(4, retro.size());
        assertEquals("retro_04", retro.get(3).getName());
        assertFalse(retro.get(3).isLocalRes());
        assertTrue(retro.get(0).isLocalRes());
        assertEquals(4, retro.get(3).getSequence());
        // Category 1 lists both Retro, which took the server's category in the merge, and the
        // server-only Film.
        assertEquals(Arrays.asList("Retro", "Film"), names(vm.getItemsByCategory(1L)));

        // A second check on the same model (a recreated filter panel) lists each package once.
        vm.getCategories().setValue(null);
        vm.checkUpdate("photo");
        awaitCategories(vm);
        // The same three names come back, so the second merge added no duplicates.
        assertEquals(Arrays.asList("Retro", "mood", "Film"), names(new ArrayList<BaseNode>(vm.getItems())));
    }

    @Test
    public void packageCacheThatCannotBeWrittenKeepsTheUpdatePending() throws Exception {
        BaseConfig.Companion.setServerDataTimeStamp(0L);
        // A directory at the cache path makes writing the cache file fail.
        new File(ZApp.getInstance().getCacheDir(), "cache_package").mkdirs();
        FilterViewModel vm = new FilterViewModel();
        vm.checkUpdate("photo");

        assertEquals(Arrays.asList(-1L, 1L, 2L), ids(awaitCategories(vm)));
        // The timestamp stays at 0, so the update is still seen as pending.
        assertEquals(0L, BaseConfig.Companion.getServerDataTimeStamp());
        // Only the bundled packages, with their lowercase names, remain; nothing from the server
        // was merged.
        assertEquals(Arrays.asList("retro", "mood"), names(new ArrayList<BaseNode>(vm.getItems())));
    }

    @Test
    public void bundledPackagesWithoutContextEndAtOnce() throws Exception {
        // withTimeout throws if unzipPackage with a null context has not returned within 5
        // seconds, and that fails the test.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) ->
                TimeoutKt.withTimeout(5000L, (s, c2) -> PackageUnzipper.INSTANCE.unzipPackage(null, c2), c));
    }

    @Test
    public void failedServerAnswerFallsBackToBundledPackages() throws Exception {
        BaseConfig.Companion.setServerDataTimeStamp(0L);
        // The backend refuses category and package requests without a language.
        BaseConfig.Companion.setLanguageCode("");
        FilterViewModel vm = new FilterViewModel();
        vm.checkUpdate("photo");

        // Even on a failed answer, the category list still starts with the "All" entry.
        assertEquals(-1L, awaitCategories(vm).get(0).getId());
        assertEquals(0L, BaseConfig.Companion.getServerDataTimeStamp());
        // No cache file is written when the server answer fails.
        assertFalse(new File(ZApp.getInstance().getCacheDir(), "cache_package").exists());
        assertEquals(Arrays.asList("retro", "mood"), names(new ArrayList<BaseNode>(vm.getItems())));
        // The bundled "mood" package keeps its own three filters.
        assertEquals(3, vm.getItems().get(1).getContent().size());
    }

    @Test
    public void itemsAreFilteredByCategoryId() {
        FilterViewModel vm = new FilterViewModel();
        // categoryId is a comma-separated string; an empty one belongs to no category.
        vm.getItems().addAll(Arrays.asList(item("a", "1"), item("b", "1,2"), item("c", ""), item("d", "2")));
        // Id -1 returns every item in insertion order, including the one with no category.
        assertEquals(Arrays.asList("a", "b", "c", "d"), names(vm.getItemsByCategory(-1L)));
        // "1,2" matches id 2, but "1" does not, so ids are matched as whole entries of the list.
        assertEquals(Arrays.asList("b", "d"), names(vm.getItemsByCategory(2L)));
        assertTrue(vm.getItemsByCategory(3L).isEmpty());
    }

    @Test
    public void equalSequencesKeepTheirOrderAndCaseOnlyNamesAreOneContent() {
        // Local packages give their filters no sequence: all compare equal.
        Item a = item("a", "");
        a.setContent(new ArrayList<>(Arrays.asList(content("x"), content("y"), content("z"))));
        // Merging with an empty server list must keep both the item order and the content order
        // when all sequences are equal.
        List<Item> merged = new FilterViewModel().mergeItems(Arrays.asList(a, item("b", ""), item("c", "")), new ArrayList<>());
        assertEquals(Arrays.asList("a", "b", "c"), names(new ArrayList<BaseNode>(merged)));
        assertEquals(Arrays.asList("x", "y", "z"), Arrays.asList(a.getContent().get(0).getName(), a.getContent().get(1).getName(), a.getContent().get(2).getName()));
        // Content equality ignores case, so these two collapse to one set entry.
        assertEquals(1, new HashSet<>(Arrays.asList(content("Retro"), content("retro"))).size());
    }

    @Test
    public void effectsAreLoadedAndFreeUnlessPro() throws Exception {
        FilterViewModel vm = new FilterViewModel();
        List<BeanEffectItem> groups = loadEffects(vm);
        assertEquals(3, groups.size());
        // For a model that is not pro, every loaded effect reports free as true.
        assertEquals(Arrays.asList(true), freeFlags(groups));
        vm.setProUser(true);
        // After setProUser(true), the same load also yields effects whose free flag is false.
        assertEquals(Arrays.asList(true, false), freeFlags(loadEffects(vm)));
    }

    private static List<BeanEffectItem> loadEffects(FilterViewModel vm) throws InterruptedException {
        // runBlocking lets Java call the suspend loadEffects and wait for its list.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> vm.loadEffects(c));
    }

    private static List<Boolean> freeFlags(List<BeanEffectItem> groups) {
        List<Boolean> flags = new ArrayList<>();
        // Collects the distinct free values in first-seen order.
        for (BeanEffectItem g : groups) for (Effect e : g.getEffects()) if (!flags.contains(e.getFree())) flags.add(e.getFree());
        return flags;
    }

    private static List<BeanFilterCategory> awaitCategories(FilterViewModel vm) throws InterruptedException {
        // Waits up to 500 × 20 ms = 10 s for the categories to be posted.
        for (int i = 0; i < 500 && vm.getCategories().getValue() == null; i++) {
            Thread.sleep(20);
            // Idling the main looper runs tasks posted to it, which is how the LiveData value
            // arrives under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return vm.getCategories().getValue();
    }

    private static Item item(String name, String categoryId) {
        Item item = new Item();
        item.setName(name);
        item.setCategoryId(categoryId);
        return item;
    }

    private static Content content(String name) {
        Content content = new Content();
        content.setName(name);
        return content;
    }

    private static List<Long> ids(List<BeanFilterCategory> categories) {
        List<Long> ids = new ArrayList<>();
        for (BeanFilterCategory c : categories) ids.add(c.getId());
        return ids;
    }

    private static List<String> names(List<BaseNode> items) {
        List<String> names = new ArrayList<>();
        // The cast assumes every node passed in is an Item.
        for (BaseNode n : items) names.add(((Item) n).getName());
        return names;
    }
}
