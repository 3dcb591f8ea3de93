/*
 * Two-input overlay filter that also feeds a mixturePercent uniform, 0.5 unless given.
 */
package gpu.filter;

import android.opengl.GLES30;

public class MixtureFilter extends OverlayFilter {
    public float mixturePercent;
    public int mixturePercentLocation;

    public MixtureFilter(String fragmentShader) {
        this(fragmentShader, 0.5f);
    }


    public void onInit() {
        super.onInit();
        this.mixturePercentLocation = GLES30.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    /**
     * The percent stored by the constructor is sent here, once onInit has looked up its location.
     */
    public void onInitialized() {
        super.onInitialized();
        setMixturePercent(this.mixturePercent);
    }

    /**
     * Before onInit the location field is still 0, which is why onInitialized sends the stored
     * value again.
     */
    public void setMixturePercent(float percent) {
        this.mixturePercent = percent;
        setFloat(this.mixturePercentLocation, percent);
    }

    public MixtureFilter(String fragmentShader, float percent) {
        super( fragmentShader);
        this.mixturePercent = percent;
    }
}
