/*
 * Runs a list of filters as one filter by flattening nested groups into mergedFilters and drawing
 * them in sequence, each reading the previous one's output texture. Adding a filter rebuilds the
 * flat list, and output-size changes reach every child so each allocates its own framebuffer at
 * the group size. Initialization, readiness, frame times and teardown are forwarded to the
 * children, while the group's framebuffer and texture are those of its last flattened filter.
 */
package gpu.filter;

import android.opengl.GLES30;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FilterGroup extends GpuFilter {
    /**
     * Direct children in the order added; unlike mergedFilters, it may hold nested groups.
     */
    public List<GpuFilter> filters;
    public List<GpuFilter> mergedFilters = new LinkedList<>();

    public FilterGroup() {
        this(null);
    }



    /**
     * Starts from the texture argument, not previousTexture; each filter draws into its own
     * framebuffer at its own output size, and its texture becomes the next input. For [A, B, C]: A
     * reads texture, B reads A's output, C reads B's, and the result stays in C's framebuffer.
     * Nothing is drawn until the group is initialized.
     */
    public void draw(int previousFramebuffer, int previousTexture, int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if (isInitialized()) {
            List<GpuFilter> list = this.mergedFilters;
            if (list != null && list.size() > 0) {
                int size = this.mergedFilters.size();
                int inputTexture = texture;
                for (int i = 0; i < size; i++) {
                    GpuFilter gpuImageFilter = this.mergedFilters.get(i);
                    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, gpuImageFilter.getFramebuffer());
                    GLES30.glViewport(0, 0, gpuImageFilter.getOutputWidth(), gpuImageFilter.getOutputHeight());
                    GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
                    // The original texture is passed unchanged to every filter as the third
                    // argument.
                    gpuImageFilter.draw(gpuImageFilter.getFramebuffer(), inputTexture, texture, vertexBuffer, textureBuffer);
                    // Unbinds so the next filter or the caller starts from the default
                    // framebuffer.
                    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
                    inputTexture = gpuImageFilter.getTexture();
                }
            }
        }
    }

    /**
     * A child that is itself a group initializes its own children through its onInit.
     */
    public void onInit() {
        super.onInit();
        for (GpuFilter filter : this.filters) {
            filter.ensureInitialized();
        }
    }

    /**
     * The base version is not called, so the group allocates no framebuffer of its own; each
     * direct child, and through nested groups each leaf, creates one at this size.
     */
    public void onOutputSizeChanged(int width, int height) {
        setOutputWidth(width);
        setOutputHeight(height);
        int size = this.filters.size();
        for (int i = 0; i < size; i++) {
            this.filters.get(i).onOutputSizeChanged(width, height);
        }
    }

    /**
     * Children are reset to false whatever the argument, so each rebuilds its program on the next
     * ensureInitialized.
     */
    public void setInitialized(boolean initialized) {
        super.setInitialized(initialized);
        for (GpuFilter gpuImageFilter : this.mergedFilters) {
            gpuImageFilter.setInitialized(false);
        }
    }

    /**
     * A null list leaves mergedFilters empty; otherwise it is built at once from a copy of the
     * list.
     */
    public FilterGroup(List<GpuFilter> list) {
        if (list == null) {
            this.filters = new ArrayList<>();
            return;
        }
        this.filters = new ArrayList(list);
        updateMergedFilters();
    }

    public void addFilter(GpuFilter gpuImageFilter) {
        if (gpuImageFilter != null) {
            this.filters.add(gpuImageFilter);
            updateMergedFilters();
        }
    }

    public List<GpuFilter> getFilters() {
        return this.filters;
    }

    public List<GpuFilter> getMergedFilters() {
        return this.mergedFilters;
    }

    /**
     * Recursively flattens, so [A, group(B, C), D] becomes [A, B, C, D]. If the group is
     * initialized and already has a size, that size is pushed again so filters added late get
     * framebuffers.
     */
    public void updateMergedFilters() {
        if (this.filters == null) {
            return;
        }
        if (this.mergedFilters == null) {
            this.mergedFilters = new ArrayList();
        } else {
            this.mergedFilters.clear();
        }
        for (GpuFilter gpuImageFilter : this.filters) {
            if (gpuImageFilter instanceof FilterGroup) {
                FilterGroup gpuImageFilterGroup = (FilterGroup) gpuImageFilter;
                gpuImageFilterGroup.updateMergedFilters();
                List<GpuFilter> groupFilters = gpuImageFilterGroup.getMergedFilters();
                if (groupFilters != null && !groupFilters.isEmpty()) {
                    this.mergedFilters.addAll(groupFilters);
                }
            } else {
                this.mergedFilters.add(gpuImageFilter);
            }
        }
        if (isInitialized() && getOutputWidth() != 0 && getOutputHeight() != 0) {
            onOutputSizeChanged(getOutputWidth(), getOutputHeight());
        }
    }

    /**
     * True only when every flattened filter and the base report ready.
     */
    public boolean isReady() {
        for (GpuFilter gpuImageFilter : this.mergedFilters) {
            if (!gpuImageFilter.isReady()) {
                return false;
            }
        }
        return super.isReady();
    }

    public void destroyFramebuffers() {
        super.destroyFramebuffers();
        for (GpuFilter gpuImageFilter : this.filters) {
            gpuImageFilter.destroyFramebuffers();
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the group has no filters.
     */
    public int getFramebuffer() {
        List<GpuFilter> list = this.mergedFilters;
        return list.get(list.size() - 1).getFramebuffer();
    }

    public int getTexture() {
        List<GpuFilter> list = this.mergedFilters;
        return list.get(list.size() - 1).getTexture();
    }
    public void setFrameTime(long frameTimeUs) {
        List<GpuFilter> list = this.mergedFilters;
        if (list != null && list.size() > 0) {
            for (GpuFilter gpuImageFilter : this.mergedFilters) {
                gpuImageFilter.setFrameTime(frameTimeUs);
            }
        }
    }

    /**
     * destroyFramebuffers runs again inside super.onDestroy; the arrays were nulled the first
     * time, so the second pass deletes nothing.
     */
    public void onDestroy() {
        destroyFramebuffers();
        for (GpuFilter filter : this.filters) {
            filter.destroy();
        }
        super.onDestroy();
    }
}
