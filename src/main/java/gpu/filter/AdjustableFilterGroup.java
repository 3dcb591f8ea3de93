/*
 * Chains a pass-through copy with an OpacityFilter on the given shader; setIntensity sets that
 * filter's opacity.
 */
package gpu.filter;

public class AdjustableFilterGroup extends FilterGroup {
    public AdjustableFilterGroup(final String fragmentShader) {
        super();
        addFilter(new GpuFilter());
        addFilter(new OpacityFilter(fragmentShader));
    }

    public void setIntensity(float f) {
        ((OpacityFilter) getFilters().get(1)).setOpacity(f);
    }
}
