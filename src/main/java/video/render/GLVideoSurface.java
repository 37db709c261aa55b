/*
 * Creates an OpenGL ES 2.0 view wired to a single VideoRenderer, which redraws only when a render
 * is requested, not continuously.
 */
package video.render;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GLVideoSurface extends GLSurfaceView
{
    private VideoRenderer renderer = null;

    public GLVideoSurface(Context context)
    {
        super(context);
        setEGLContextClientVersion(2);
        renderer = new VideoRenderer();
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public VideoRenderer getRenderer()
    {
        return renderer;
    }
}
