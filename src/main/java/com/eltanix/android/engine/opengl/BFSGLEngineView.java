/*
 * Base GLSurfaceView that binds one BFSEngine to the view and turns Android MotionEvents into the
 * engine's down, up, move and cancel touch calls, each with pointer id, coordinates and event
 * time. The constructor registers the view with the engine through setOpenGLView. The ES 1.x and
 * ES 2.0 subclasses add the EGL configuration and share checkEglError for logging EGL failures.
 */
package com.eltanix.android.engine.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSEngine;

import javax.microedition.khronos.egl.EGL10;

public class BFSGLEngineView extends GLSurfaceView
{
  private BFSEngine m_engine;
  
  public BFSGLEngineView(Context context, BFSEngine engine)
  {
    super(context);
    m_engine = engine;
    m_engine.setOpenGLView(this);
  }

  public BFSEngine getEngine()
  {
    return m_engine;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    int pointerIndex        = -1;
    int i                   = 0;
    // For pointer-down and pointer-up, getAction also carries the pointer index bits, so those two
    // are matched on the masked action.
    int action              = event.getAction();
    int numPointersInAction = event.getPointerCount();

    // ACTION_DOWN and ACTION_UP never carry pointer index bits, so the raw action can be compared;
    // every pointer in the event is reported.
    if( action == MotionEvent.ACTION_DOWN )
    {
      for(i=0; i < numPointersInAction; i++)
      {
        m_engine.onTouchEvent(BFSEngine.TouchEventTypeDown, event.getPointerId(i), event.getX(i), event.getY(i), event.getEventTime());
      }
    }
    else if( (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN )
    {
      //Only send one since only one can ever occur per down event. Also there are moments where all the pointers of the event are not tracked via .getPointerId(),
      //especially if no touch happened before.
      pointerIndex = (MotionEvent.ACTION_POINTER_INDEX_MASK & action) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      m_engine.onTouchEvent(BFSEngine.TouchEventTypeDown, event.getPointerId(pointerIndex), event.getX(pointerIndex), event.getY(pointerIndex), event.getEventTime());
    }
    else if(action ==  MotionEvent.ACTION_UP)
    {
      for(i=0; i < numPointersInAction; i++)
      {
        m_engine.onTouchEvent(BFSEngine.TouchEventTypeUp, event.getPointerId(i), event.getX(i), event.getY(i), event.getEventTime());
      } 
    }
    else if( (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP )
    {
      // The index bits name the pointer that lifted, so only that one is reported up; the others
      // stay down in the engine.
      pointerIndex = (MotionEvent.ACTION_POINTER_INDEX_MASK & action) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      m_engine.onTouchEvent(BFSEngine.TouchEventTypeUp, event.getPointerId(pointerIndex), event.getX(pointerIndex), event.getY(pointerIndex), event.getEventTime());
    }
    else if(action == MotionEvent.ACTION_MOVE)
    {
      // Batched samples go out oldest first, every pointer per history slot with that slot's time,
      // then the current positions: 3 history entries and 2 pointers give 6 historical calls
      // before 2 current ones.
      final int N = event.getHistorySize();
      for (i=0; i<N; i++)
      {
        for(int j=0; j < numPointersInAction; j++)
        {
          m_engine.onTouchEvent(BFSEngine.TouchEventTypeMove, event.getPointerId(j), event.getHistoricalX(j, i), event.getHistoricalY(j, i), event.getHistoricalEventTime(i));
        }
      }

      // Add final point
      for(i=0; i < numPointersInAction; ++i)
      {
        m_engine.onTouchEvent(BFSEngine.TouchEventTypeMove, event.getPointerId(i), event.getX(i), event.getY(i), event.getEventTime());
      }
    }
    else if(action == MotionEvent.ACTION_CANCEL)
    {
      for(i=0; i < numPointersInAction; ++i)
      {
        m_engine.onTouchEvent(BFSEngine.TouchEventTypeCancel, event.getPointerId(i), event.getX(i), event.getY(i), event.getEventTime());
      }
    }
    else
    {
      // Returning false leaves other actions, such as hover or outside events, unconsumed for the
      // rest of the view hierarchy.
      return false;
    }  

    return true;
  }

  /**
   * Logs every code eglGetError returns until it yields EGL_SUCCESS; eglGetError resets the error
   * it reports, so the loop ends and also leaves no stale error for the next check.
   */
  protected static void checkEglError(String prompt, EGL10 egl)
  {
    int error = 0;
    
    while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
    {
      BFSDebug.e("bfsplatform", String.format("BFSGLEngineView: %s: EGL error: 0x%x", prompt, error));
    }
  }
}
