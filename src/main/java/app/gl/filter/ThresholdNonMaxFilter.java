/*
 * Keeps only pixels whose red value is a local maximum in their 3×3 neighbourhood and at least
 * threshold, and draws them white on black. Any pixel where the red channel of inputImageTexture2
 * is set is blanked. The only Java-side input is threshold, held in a field and sent by both
 * onInitialized and setThreshold.
 */
package app.gl.filter;

import android.opengl.GLES30;

public class ThresholdNonMaxFilter extends GlFilter {

	/**
	 * Stays -1 until onInit looks the uniform up. GL ignores uniform calls made with location -1.
	 */
	public int thresholdLocation = -1;
	/**
	 * The default 0 makes every unmasked pixel white, since step(0, x) is 1 for any x ≥ 0,
	 * including suppressed pixels whose value is 0.
	 */
	public float threshold;

	public ThresholdNonMaxFilter() {
		// Tiebreak: the centre loses to a top, top-left, left or bottom-left neighbour that is
		// equal or greater, but only to a strictly greater bottom, bottom-right, right or
		// top-right neighbour, so one pixel of an equal pair survives. Example: centre 0.6 with
		// all neighbours 0.5 and threshold 0.4 gives 1. A left neighbour of 0.6 gives 0, while a
		// right neighbour of 0.6 still gives 1. A mask red value of 1 then forces the result to 0.
		super("uniform sampler2D inputImageTexture;\n" +
				" uniform sampler2D inputImageTexture2;\n" +
				" varying highp vec2 textureCoordinate;\n" +
				" varying highp vec2 textureCoordinate2;\n" +
				" varying highp vec2 leftTextureCoordinate;\n" +
				" varying highp vec2 rightTextureCoordinate;\n" +
				"\n" +
				" varying highp vec2 topTextureCoordinate;\n" +
				" varying highp vec2 topLeftTextureCoordinate;\n" +
				" varying highp vec2 topRightTextureCoordinate;\n" +
				"\n" +
				" varying highp vec2 bottomTextureCoordinate;\n" +
				" varying highp vec2 bottomLeftTextureCoordinate;\n" +
				" varying highp vec2 bottomRightTextureCoordinate;\n" +
				"\n" +
				" uniform lowp float threshold;\n" +
				"\n" +
				" void main()\n" +
				" {\n" +
				"     lowp float bottomColor = texture2D(inputImageTexture, bottomTextureCoordinate).r;\n" +
				"     lowp float bottomLeftColor = texture2D(inputImageTexture, bottomLeftTextureCoordinate).r;\n" +
				"     lowp float bottomRightColor = texture2D(inputImageTexture, bottomRightTextureCoordinate).r;\n" +
				"     lowp vec4 centerColor = texture2D(inputImageTexture, textureCoordinate);\n" +
				"     lowp float leftColor = texture2D(inputImageTexture, leftTextureCoordinate).r;\n" +
				"     lowp float rightColor = texture2D(inputImageTexture, rightTextureCoordinate).r;\n" +
				"     lowp float topColor = texture2D(inputImageTexture, topTextureCoordinate).r;\n" +
				"     lowp float topRightColor = texture2D(inputImageTexture, topRightTextureCoordinate).r;\n" +
				"     lowp float topLeftColor = texture2D(inputImageTexture, topLeftTextureCoordinate).r;\n" +
				"\n" +
				"     // Use a tiebreaker for pixels to the left and immediately above this one\n" +
				"     lowp float multiplier = 1.0 - step(centerColor.r, topColor);\n" +
				"     multiplier = multiplier * (1.0 - step(centerColor.r, topLeftColor));\n" +
				"     multiplier = multiplier * (1.0 - step(centerColor.r, leftColor));\n" +
				"     multiplier = multiplier * (1.0 - step(centerColor.r, bottomLeftColor));\n" +
				"\n" +
				"     lowp float maxValue = max(centerColor.r, bottomColor);\n" +
				"     maxValue = max(maxValue, bottomRightColor);\n" +
				"     maxValue = max(maxValue, rightColor);\n" +
				"     maxValue = max(maxValue, topRightColor);\n" +
				"\n" +
				"     lowp float finalValue = centerColor.r * step(maxValue, centerColor.r) * multiplier;\n" +
				"     finalValue = step(threshold, finalValue);\n" +
				"\n" +
				"    //gl_FragColor = vec4((centerColor.rgb * step(maxValue, step(threshold, centerColor.r)) * multiplier), 1.0);\n" +
				"\n" +
				"    lowp float mask = texture2D(inputImageTexture2, textureCoordinate).r;\n" +
				"    finalValue *= 1.0-mask;\n" +
				"    gl_FragColor = vec4(finalValue, finalValue, finalValue, 1.0);\n" +
				" }");
	}

	@Override
	public void onInit() {
		super.onInit();
		thresholdLocation = GLES30.glGetUniformLocation(getProgram(), "threshold");
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		// A threshold set before initialisation reaches the shader here; setThreshold sends later
		// ones.
		setFloat(thresholdLocation, threshold);
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
		setFloat(thresholdLocation, threshold);
	}
}
