package gl;

import android.opengl.GLES20;

import app.audio.util.LoggerAware;

public final class TimeUniformSetter implements LoggerAware {
    /**
     * Set once at construction; this is the zero point of the time uniform.
     */
    public final long startTime = System.currentTimeMillis();

    // Sets the uniform to the seconds elapsed since this object was created
    public final void setTimeUniform(int uniformLocation) {
        // Uses wall-clock time. For example, 2500 ms elapsed sets 2.5.
        GLES20.glUniform1f(uniformLocation, (System.currentTimeMillis() - startTime) / 1000.0f);
    }
}
