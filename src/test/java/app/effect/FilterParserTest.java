/*
 * Checks that FilterParser builds a GPU filter for each bundled filter content and for each
 * "dynamic" effect, blend and overlay name it accepts. Each result is drawn once through draw,
 * which EffectLoaderTest also calls. One test writes its own content folder holding a PNG, two
 * fragment shaders and a filter.json with every entry. It then compares the simple class names of
 * the merged filters with the expected set and counts the blends. Another test shows that a blend
 * given before its overlayUI becomes a single filter.
 */
package app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import app.editor.viewmodel.FilterViewModel;
import app.media.thumbnail.AppUtils;
import app.media.thumbnail.GlGeometry;
import com.pelvenia.color.paint.filto.bean.Content;
import com.pelvenia.color.paint.filto.bean.Item;
import gpu.filter.FilterGroup;
import gpu.filter.GlTexture;
import gpu.filter.GpuFilter;
import gpu.filter.OverlayFilter;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterParserTest {

    /**
     * Initializes and sizes the filter as VideoView does, then draws one frame over a texture.
     * Robolectric's GL hands out ids and passes every shader; the other GL calls do nothing, so this
     * runs the Java side of each filter's draw.
     */
    static void draw(GpuFilter filter) {
        // Initialization comes before sizing and drawing, as the filter's program and ids must
        // exist first.
        filter.ensureInitialized();
        // Uses the same 720×1280 output that parse passes to the parser.
        filter.onOutputSizeChanged(720, 1280);
        GlTexture input = new GlTexture(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // recreate uploads the bitmap, which gives the texture the id passed to draw.
        input.recreate();
        // The frame time is set to 1.5 s (1_500_000), so time-driven filters have a non-zero time
        // for this frame.
        filter.setFrameTime(1_500_000L);
        assertTrue(filter.getClass().getSimpleName(), filter.isReady());
        // The same texture is given as both inputs, so filters that read a second input also have
        // one bound.
        filter.draw(-1, input.getTextureId(), input.getTextureId(), GlGeometry.createVertexBuffer(0), GlGeometry.createFragmentBuffer());
        // A drawn filter must hold an output texture with a positive id.
        assertTrue(filter.getTexture() > 0);
        filter.destroy();
    }

    /**
     * Parses for a 720×1280 output, the size draw later uses.
     */
    static GpuFilter parse(Content content, String storeId) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> FilterParser.INSTANCE.parseFilterAsync(content, storeId, 720, 1280, c));
    }

    @Test
    public void everyBundledFilterBuildsAndDraws() throws Exception {
        List<Item> items = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> new FilterViewModel().loadLocalItems("video", c));
        int count = 0;
        for (Item item : items) {
            for (Content content : item.getContent()) {
                // Each content is parsed and drawn for both store ids, because the result may
                // depend on the store.
                for (String store : new String[] {"photo", "video"}) {
                    GpuFilter filter = parse(content, store);
                    assertNotNull(content.getName(), filter);
                    draw(filter);
                }
                // The count is per content, not per store.
                count++;
            }
        }
        assertTrue(count > 0);
    }

    /**
     * Blend names used to build "GPUImage<name>BlendFilter"; an even index pairs the blend with a
     * top crop, an odd one with a joint filter.
     */
    private static final String[] BLENDS = {"Overlay", "Multiply", "SoftLight", "Screen", "Lighten", "Alpha", "Add",
            "HardLight", "LinearBurn", "Normal", "ColorDodge", "Exclusion", "Darken"};

    /** One "dynamic" entry per effect name FilterParser knows, and each blend over a crop and a joint. */
    @Test
    public void everyDynamicNameResolvesToAFilter() throws Exception {
        Content content = new Content();
        content.setLocalRes(true);
        content.setParentName("fixture");
        content.setName("all");
        // The folder comes from AppUtils for a local content under parent "fixture", which is
        // where the parser looks for filter.json and its files.
        File dir = new File(AppUtils.getContentCacheDir(content));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "o.png"))) {
            // A 16×16 PNG serves as the texture and overlay photo that the JSON refers to.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A GLSL ES 1.0 shader for the base effect.
        write(dir, "e.fsh", "precision highp float; varying vec2 textureCoordinate; uniform sampler2D inputImageTexture;"
                + " void main() { gl_FragColor = texture2D(inputImageTexture, textureCoordinate); }");
        // The same pass-through written in GLSL ES 3.0 for the Base3 effects, which need the
        // "#version 300 es" line.
        write(dir, "e3.fsh", "#version 300 es\nprecision highp float; in vec2 textureCoordinate; uniform sampler2D inputImageTexture;"
                + " out vec4 color; void main() { color = texture(inputImageTexture, textureCoordinate); }");
        // One "dynamic" filter whose params list every named effect once, plus a text overlayUI;
        // string and numeric values are both used.
        StringBuilder json = new StringBuilder("[{\"name\":\"dynamic\",\"params\":["
                + "{\"effect\":\"GPUImageTVFilter\"},{\"effect\":\"GPUImageVignetteFilter\",\"vignetteStart\":\"0.2\"},"
                + "{\"effect\":\"GPUImageBrightnessFilter\",\"brightness\":\"0.1\"},{\"effect\":\"GPUImageVHSFilter\"},"
                + "{\"effect\":\"GPUImageOldFilter\"},{\"effect\":\"GPUImageOldCRTFilter\"},{\"effect\":\"GPUImageVignetteRoundFilter\"},"
                + "{\"effect\":\"GPUImageContrastFilter\",\"contrast\":1.3},"
                + "{\"effect\":\"GPUImageWhiteBalanceFilter\",\"temperature\":\"4000\",\"tint\":\"5\"},"
                + "{\"effect\":\"GPUImageSharpenFilter\",\"sharpness\":\"1\"},{\"effect\":\"GPUImageVHSCompressionFilter\",\"offset\":\"3\"},"
                + "{\"effect\":\"GPUImageGaussianBlurPositionFilter\",\"blurRadius\":\"0.3\",\"blurSize\":\"2\"},"
                + "{\"effect\":\"GPUImageBase3EffectFilter\",\"fsh\":\"e3.fsh\"},"
                + "{\"effect\":\"GPUImageBase3TwoInputEffectFilter\",\"fsh\":\"e3.fsh\",\"texture\":\"o.png\"},"
                + "{\"effect\":\"GPUImageBaseEffectFilter\",\"fsh\":\"e.fsh\"},"
                + "{\"overlayUI\":[{\"type\":\"text\",\"data\":\"@HH:mm\",\"fontName\":\"Altia 7 Segment\",\"fontSize\":20,"
                + "\"color\":\"FFFFFF\",\"layout\":{\"leading\":{\"offset\":10},\"top\":{\"offset\":10}}}]}");
        for (int i = 0; i < BLENDS.length; i++) {
            json.append(",{\"blendFilter\":\"GPUImage").append(BLENDS[i]).append("BlendFilter\",\"overlayPhoto\":\"o.png\",")
                    .append("\"cropFilter\":\"").append(i % 2 == 0 ? "GPUImageCropFilter\",\"cropPosition\":\"top\"}" : "GPUImageJointFilter\"}");
        }
        write(dir, "filter.json", json.append("]}]").toString());

        // A content with several params is parsed into a FilterGroup.
        FilterGroup group = (FilterGroup) parse(content, "photo");
        TreeSet<String> names = new TreeSet<>();
        int blends = 0;
        for (GpuFilter f : group.getMergedFilters()) {
            names.add(f.getClass().getSimpleName());
            // A blend is counted as an OverlayFilter that has a previousFilter, so each of the 13
            // blend entries should give exactly one.
            if (f instanceof OverlayFilter && ((OverlayFilter) f).previousFilter != null) blends++;
        }
        assertEquals(BLENDS.length, blends);
        // Compared as a TreeSet, so order and repeated classes do not matter, only which classes
        // appear.
        List<String> expected = new ArrayList<>(Arrays.asList("VhsGlitchFilter", "VignetteRangeFilter", "BrightnessFilter",
                "VhsTapeFilter", "OldFilmFilter", "CrtFilter", "VignetteFilter", "ContrastFilter", "WhiteBalanceFilter",
                "SharpenFilter", "ChromaticShiftFilter", "GpuFilter", "IntensityFilter", "TimeIntensityFilter",
                "ShaderEffectResult", "BlendOverlayFilter", "MultiplyBlendFilter", "SoftLightBlendFilter", "BlendScreenFilter",
                "LightenBlendFilter", "AlphaBlendFilter", "AddBlendFilter", "HardLightBlendFilter", "LinearBurnBlendFilter",
                "NormalBlendFilter", "ColorDodgeBlendFilter", "BlendExclusionFilter", "DarkenBlendFilter"));
        assertEquals(new TreeSet<>(expected), names);
        // The whole group is drawn at the end, with its children drawing in sequence.
        draw(group);
    }

    /** A blend given before its overlayUI draws the overlay once, as it does when it comes after. */
    @Test
    public void blendBeforeItsOverlayUIDrawsItOnce() throws Exception {
        Content content = new Content();
        content.setLocalRes(true);
        content.setParentName("fixture");
        content.setName("ui");
        File dir = new File(AppUtils.getContentCacheDir(content));
        dir.mkdirs();
        // A blend entry with an overlayUI and no overlayPhoto.
        write(dir, "filter.json", "[{\"name\":\"dynamic\",\"params\":[{\"blendFilter\":\"GPUImageScreenBlendFilter\","
                + "\"overlayUI\":[{\"type\":\"text\",\"data\":\"@HH:mm\",\"fontSize\":20,\"color\":\"FFFFFF\"}]}]}]");
        List<String> names = new ArrayList<>();
        for (GpuFilter f : ((FilterGroup) parse(content, "photo")).getMergedFilters()) names.add(f.getClass().getSimpleName());
        // The overlay is folded into the blend, so the group holds only the blend.
        assertEquals(Arrays.asList("BlendScreenFilter"), names);
    }

    static void write(File dir, String name, String text) throws Exception {
        // Writes the text as UTF-8, replacing any earlier file of that name.
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
