/*
 * Builds the GLSurfaceView for OpenGL ES 2.0: the config chooser is given context level 2 and the
 * nested ContextFactory asks EGL for a version 2 context. Translucent views get a translucent
 * surface format and a chooser with an alpha size, opaque views get neither. The engine becomes
 * the renderer only after the chooser and factory are installed.
 */
package com.eltanix.android.engine.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class BFSGL2EngineView extends BFSGLEngineView
{
  public BFSGL2EngineView(Context context, boolean translucent, boolean useDepthBuffer, BFSEngine engine)
  {
    super(context, engine);

    // hack to get a transparent background
    if (translucent)
    {
      getHolder().setFormat(PixelFormat.TRANSLUCENT);

      BFSEGLConfigChooser chooser = new BFSEGLConfigChooser();
      chooser.setRedSize(4, 8);
      chooser.setGreenSize(4, 8);
      chooser.setBlueSize(4, 8);
      chooser.setAlphaSize(4, 8);
      // Depth values are 16 and 24 only when a depth buffer is requested, otherwise 0 for both.
      chooser.setDepthSize(useDepthBuffer == true ? 16: 0, useDepthBuffer == true ? 24: 0);
      chooser.setContextLevel(2);

      setEGLContextFactory(new ContextFactory());
      setEGLConfigChooser(chooser);
    }
    else
    {
      setEGLContextFactory(new ContextFactory());
      BFSEGLConfigChooser chooser = new BFSEGLConfigChooser();
      chooser.setRedSize(4, 5);
      chooser.setGreenSize(4, 6);
      chooser.setBlueSize(4, 5);
      chooser.setDepthSize(useDepthBuffer == true ? 16: 0, useDepthBuffer == true ? 24: 0);
      chooser.setContextLevel(2);

      setEGLConfigChooser(chooser);
    }
    // Must follow the chooser and factory setters, since GLSurfaceView refuses them once a
    // renderer is set.
    setRenderer(engine);
  }

  private static class ContextFactory implements GLSurfaceView.EGLContextFactory
  {
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
    {
      BFSDebug.i("bfsplatform", "BFSGL2EngineView: Creating OpenGL ES 2.0 context");
      // Clears errors left from earlier EGL calls so the next check isolates eglCreateContext.
      checkEglError("Before eglCreateContext", egl);
      // Without the client version 2 attribute EGL defaults to version 1, and ES 2.0 calls from
      // the engine would have no matching context.
      int[] attrib_list =
      {
        EGL_CONTEXT_CLIENT_VERSION,
        2,
        EGL10.EGL_NONE
      };
      EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            
      // On failure eglCreateContext returns EGL_NO_CONTEXT, which is handed back to GLSurfaceView
      // unchanged after the error is logged.
      checkEglError("After eglCreateContext", egl);
      return context;
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
      BFSDebug.i("bfsplatform", "BFSGL1EngineView: Destroying context");
      egl.eglDestroyContext(display, context);
    }
  }
}
