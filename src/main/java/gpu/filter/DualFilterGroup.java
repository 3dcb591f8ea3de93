/*
 * Group that starts with two filters, each built from its own vertex and fragment shader pair,
 * drawn first then second.
 */
package gpu.filter;

public class DualFilterGroup extends FilterGroup {
    public DualFilterGroup(String vertexShader1, String fragmentShader1, String vertexShader2, String fragmentShader2) {
        super(null);
        addFilter(new GpuFilter(vertexShader1, fragmentShader1));
        addFilter(new GpuFilter(vertexShader2, fragmentShader2));
    }
}
