/*
 * Checks that EffectLoader turns effect descriptions into drawable GPU filters. It covers each
 * bundled effect that FilterViewModel lists, each effect class name that maps without shader
 * assets, and a screen blend over a cached overlay video. Every filter built is passed to
 * FilterParserTest.draw, which initializes, sizes and draws one frame under Robolectric's GL.
 */
package app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.editor.viewmodel.FilterViewModel;
import com.pelvenia.color.paint.filto.ZApp;
import com.pelvenia.color.paint.filto.bean.BeanEffectItem;
import com.pelvenia.color.paint.filto.bean.Effect;
import gpu.filter.BlendScreenFilter;
import gpu.filter.FilterGroup;
import gpu.filter.GpuFilter;
import java.io.File;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectLoaderTest {

    static GpuFilter load(Effect effect) throws InterruptedException {
        // Bridges the suspend loadEffectAsync into a blocking call for Java tests.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> EffectLoader.INSTANCE.loadEffectAsync(effect, c));
    }

    @Test
    public void everyBundledEffectBuildsAndDraws() throws Exception {
        List<BeanEffectItem> groups = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> new FilterViewModel().loadEffects(c));
        int count = 0;
        for (BeanEffectItem group : groups) {
            for (Effect effect : group.getEffects()) {
                // Copies the group's title into the effect before loading, since the loader is
                // handed only the effect.
                effect.setParentDirName(group.getTitleName());
                GpuFilter filter = load(effect);
                // The effect's name is used as the failure message, so a null filter names the
                // effect that failed to build.
                assertNotNull(effect.getName(), filter);
                FilterParserTest.draw(filter);
                count++;
            }
        }
        // Guards against an empty effect list letting the loop pass with nothing checked.
        assertTrue(count > 0);
    }

    /** Every simple effect name createEffectFilter maps (the shader-file ones need assets). */
    @Test
    public void everyEffectNameResolvesToAFilter() throws Exception {
        String[] names = {"Scale", "NineArea", "QuardMirror", "VideoGlitch", "LeftMirror", "SimpleVCR", "Fissure", "FourArea",
                "SimpleQuad", "VHSGlitch", "Shake", "VHSRetroVideo", "Flash", "OneLine2DFold", "SixArea", "ThreeArea",
                "Chromatical", "MotionShadow", "ColorAberration", "OldReal", "ChromaticAberration2", "TwoArea", "TVNoise",
                "EMInterferenceEffect", "SoldoStena", "OldCRT", "BottomMirror", "TopMirror", "Soul", "DistortedTV",
                "RightMirror", "TV", "Delusion"};
        // One Effect object is reused for every name, because the filter class name is passed
        // separately as "GPUImage" + name + "Filter".
        Effect effect = new Effect(true, 0, "group", 0f, "", "fx", true, 0, null);
        for (String name : names) {
            GpuFilter filter = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, c) -> EffectLoader.INSTANCE.createEffectFilter(effect, "GPUImage" + name + "Filter", null, null, c));
            assertNotNull(name, filter);
            FilterParserTest.draw(filter);
        }
    }

    /** A blend over a cached overlay video: the crop reads it through a FrameSource. */
    @Test
    public void blendOverOverlayVideoDraws() throws Exception {
        // The overlay video is looked up in the cache "addOn" folder; an empty file is enough for
        // the blend to be built.
        File addOn = new File(ZApp.instance.getCacheDir(), "addOn");
        addOn.mkdirs();
        new File(addOn, "light.mp4").createNewFile();
        GpuFilter blend = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) ->
                EffectLoader.INSTANCE.loadBlendFilter("GPUImageScreenBlendFilter", "light.mp4", "GPUImageCropFilter", c));
        FilterGroup group = new FilterGroup();
        group.addFilter(blend);
        FilterParserTest.draw(group);
        // The screen blend name maps to BlendScreenFilter.
        assertEquals(BlendScreenFilter.class, blend.getClass());
        // A video file that does not exist in the cache folder gives null instead of a filter.
        assertNull(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) ->
                EffectLoader.INSTANCE.loadBlendFilter("GPUImageScreenBlendFilter", "gone.mp4", "GPUImageCropFilter", c)));
    }
}
