/*
 * Builds a two-stage pipeline from a star configuration: a blur pass followed by a chain that
 * holds a StarFilter. The constructor applies every configured value to the star filter before the
 * stages are added. The processing size from the config sets the resolution the star filter works
 * at.
 */
package app.gl.filter;

import android.graphics.Color;
import android.text.TextUtils;

import com.pelvenia.color.paint.filto.bean.VOStarConfig;

import gpu.filter.BlurFilter;
import gpu.filter.FilterGroup;
import gpu.filter.GlFilterChain;
import gpu.filter.GlTexture;

public class StarFilterGroup extends FilterGroup {
    public StarFilter starFilter = new StarFilter();
    public BlurFilter blurFilter;
    public GlFilterChain filterChain;

    public StarFilterGroup(VOStarConfig config) {
        applyConfig(config);
        // The process size is only read when the output size changes, so it has to be in place
        // before the group is sized.
        starFilter.setProcessWidth(config.getProcessSizeWidth());
        starFilter.setProcessHeight(config.getProcessSizeHeight());
        blurFilter = new BlurFilter();
        blurFilter.setBlurSize(config.getBlur());
        addFilter(blurFilter);
        filterChain = new GlFilterChain();
        filterChain.setFilter(starFilter);
        addFilter(filterChain);
    }

    public final void applyConfig(VOStarConfig config) {
        String starColor = config.getStarColor();
        if (!TextUtils.isEmpty(starColor)) {
            // The config colour is a hex string without a leading '#'. For example, ff8000 becomes
            // red 1.0, green about 0.502 and blue 0.0. An empty or null string keeps the default
            // white.
            int val = Color.parseColor("#" + starColor);
            float red = Color.red(val) / 255.0f;
            float green = Color.green(val) / 255.0f;
            float blue = Color.blue(val) / 255.0f;
            starFilter.setStarColor(new float[]{red, green, blue});
        }
        starFilter.setMixMode(config.getMixMode());
        starFilter.setRandomColorEnabled(config.getRandomColorEnabled());
        // Each call wraps the config images in new GlTexture objects, which the star filter then
        // owns.
        starFilter.setShapeImage(new GlTexture(config.getShapeImg()));
        starFilter.setColorImage(new GlTexture(config.getColorImg()));
        starFilter.setRotationDeg(config.getRotationDeg());
        starFilter.setStarWidth(config.getStarWidth());
        starFilter.setThreshold(config.getThreshold());
        starFilter.setAutoRotation(config.getAutoRotation());
        starFilter.setRotationSpeed(config.getRotationSpeed());
        starFilter.setDefaultScale(config.getDefaultScale());
        starFilter.setFormat(config.getFormat());
        starFilter.setBlurRadius(config.getBlurRadius());
        starFilter.setEdgeStrength(config.getEdgeStrength());
        starFilter.setSensitivity(config.getSensitivity());
    }
}
