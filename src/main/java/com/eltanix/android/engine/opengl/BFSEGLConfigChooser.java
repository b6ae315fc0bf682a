/*
 * Picks an EGL config for a GLSurfaceView in two stages. eglChooseConfig filters by the minimum of
 * each range and the renderable type, then each returned config is checked against the full ranges
 * and the first that fits is returned. The setters must be called before the surface asks for a
 * config.
 */
package com.eltanix.android.engine.opengl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses the first EGL config whose channel and depth sizes lie in the ranges set, each given as
 * (min, max). Sizes left unset default to 0.
 */
public class BFSEGLConfigChooser implements GLSurfaceView.EGLConfigChooser
{
  /**
   * Renderable type bit for OpenGL ES 2 configs, which EGL10 does not define.
   */
  private static final int EGL_OPENGL_ES2_BIT = 4;

  /**
   * Left as {0, 0}, a channel must have exactly zero bits, so an unset alpha or depth rejects
   * every config that has any.
   */
  private int[] m_red = { 0, 0 };
  private int[] m_green = { 0, 0 };
  private int[] m_blue = { 0, 0 };
  private int[] m_alpha = { 0, 0 };
  private int[] m_depth = { 0, 0 };
  private int m_contextLevel = 1;

  public void setRedSize(int min, int max) { m_red = new int[] { min, max }; }
  public void setGreenSize(int min, int max) { m_green = new int[] { min, max }; }
  public void setBlueSize(int min, int max) { m_blue = new int[] { min, max }; }
  public void setAlphaSize(int min, int max) { m_alpha = new int[] { min, max }; }
  public void setDepthSize(int min, int max) { m_depth = new int[] { min, max }; }

  /**
   * Level 2 asks only for configs that can render OpenGL ES 2.
   */
  public void setContextLevel(int level) { m_contextLevel = level; }

  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
  {
    // Only the minimums go to EGL, which returns configs at or above them; level 2 asks for the ES
    // 2 bit, and any other level asks for 1, the ES 1 bit.
    int[] attribs = {
      EGL10.EGL_RED_SIZE, m_red[0],
      EGL10.EGL_GREEN_SIZE, m_green[0],
      EGL10.EGL_BLUE_SIZE, m_blue[0],
      EGL10.EGL_ALPHA_SIZE, m_alpha[0],
      EGL10.EGL_DEPTH_SIZE, m_depth[0],
      EGL10.EGL_RENDERABLE_TYPE, (m_contextLevel >= 2) ? EGL_OPENGL_ES2_BIT : 1,
      EGL10.EGL_NONE
    };

    int[] numConfigs = new int[1];
    // The first call, with a null array, only counts the matches, which sizes the array for the
    // second call.
    egl.eglChooseConfig(display, attribs, null, 0, numConfigs);
    EGLConfig[] configs = new EGLConfig[numConfigs[0]];
    egl.eglChooseConfig(display, attribs, configs, configs.length, numConfigs);

    for (EGLConfig config : configs)
    {
      // Example: with red set to (5, 8), a config with 8 red bits passes, while one with 10 bits,
      // though EGL returned it, fails.
      if (inRange(egl, display, config, EGL10.EGL_RED_SIZE, m_red)
          && inRange(egl, display, config, EGL10.EGL_GREEN_SIZE, m_green)
          && inRange(egl, display, config, EGL10.EGL_BLUE_SIZE, m_blue)
          && inRange(egl, display, config, EGL10.EGL_ALPHA_SIZE, m_alpha)
          && inRange(egl, display, config, EGL10.EGL_DEPTH_SIZE, m_depth))
      {
        return config;
      }
    }
    // Reached when no config lies inside every range, including when EGL matched none.
    throw new IllegalArgumentException("BFSEGLConfigChooser: No config chosen");
  }

  private static boolean inRange(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int[] range)
  {
    int[] value = new int[1];
    egl.eglGetConfigAttrib(display, config, attribute, value);
    // Both ends of the range are inclusive.
    return value[0] >= range[0] && value[0] <= range[1];
  }
}
