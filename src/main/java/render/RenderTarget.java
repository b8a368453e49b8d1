/*
 * Keeps one framebuffer and its texture sized to width and height, deleting and recreating both in
 * resize. resize holds the instance lock for the whole swap, so two resizes never interleave.
 */
package render;

import android.opengl.GLES20;

import kotlin.Pair;

import gl.GlUtils;

public final class RenderTarget {
    public int framebufferId;
    public int textureId;
    public int width;
    public int height;

    public final int getFramebufferId() {
        return this.framebufferId;
    }

    public final int getTextureId() {
        return this.textureId;
    }

    /**
     * Returns false without touching GL objects when either side is below 1. Otherwise it returns
     * true once objects of that size exist. force rebuilds them even when the size already
     * matches.
     */
    public final boolean resize(int width, int height, boolean force) {
        synchronized (this) {
            if (width < 1 || height < 1) {
                return false;
            }
            // Keep the current framebuffer when the size is unchanged and a texture exists.
            if (!force && this.width == width && this.height == height && this.textureId > 0) {
                return true;
            }
            // Old ids are deleted and zeroed before new ones are made. If creation then throws,
            // the fields hold 0 rather than ids that are already deleted.
            if (this.framebufferId > 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{this.framebufferId}, 0);
                this.framebufferId = 0;
            }
            if (this.textureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
                this.textureId = 0;
            }
            Pair<Integer, Integer> framebufferAndTexture = GlUtils.INSTANCE.createFramebufferWithTexture(width, height);
            this.framebufferId = framebufferAndTexture.getFirst();
            this.textureId = framebufferAndTexture.getSecond();
            // Size is recorded after creation. For example, a second resize(1280, 720, false)
            // returns early only while textureId is above 0.
            this.width = width;
            this.height = height;
            return true;
        }
    }
}
