/*
 * Renderer that drives a native engine from the GL thread and feeds it input gathered on other
 * threads. The touch, key, platform and callback calls only queue an event under the input lock.
 * onDrawFrame runs the native update, then drains the queue in arrival order into the matching
 * native calls and clears it. The first surface-changed call creates the native side, a later one
 * after suspend resumes it, and any other passes on the new size. The lifecycle lock keeps these
 * calls, suspend and the frame update from overlapping.
 */
package com.eltanix.android.engine.app;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.BFSEngineConstants;
import com.eltanix.android.engine.opengl.BFSGLEngineView;
import com.eltanix.android.engine.platform.BFSDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BFSEngine implements GLSurfaceView.Renderer
{
	/**
	 * The touch and key codes below are passed unchanged to the native calls as plain ints.
	 */
	public static final int TouchEventTypeDown = 0;
	public static final int TouchEventTypeMove = 1;
	public static final int TouchEventTypeUp = 2;
	public static final int TouchEventTypeCancel = 3;

	public static final int KeyEventTypeDown = 0;
	public static final int KeyEventTypeUp = 1;

	public static final int KeyEventCodeBack = 0;
	public static final int KeyEventCodeMenu = 1;

	/**
	 * Private tags that onDrawFrame reads to pick the subclass and native call for each queued
	 * event.
	 */
	private static final int EventTypeTouch = 0;
	private static final int EventTypeKey = 1;
	private static final int EventTypePlatform = 2;
	private static final int EventTypeCallback = 3;

	private BFSGLEngineView m_openGLView = null;
	/**
	 * Guards m_created, m_suspended and the native lifecycle and update calls.
	 */
	private Object m_lifeLock = null;
	/**
	 * Guards m_events, which the input callbacks append to and onDrawFrame drains.
	 */
	private Object m_inputLock = null;
	private FrameRateCalculator m_fps = null;
	private boolean m_created = false;
	private boolean m_suspended = false;

	private ArrayList<Event> m_events = null;

	public BFSEngine(boolean logFramesPerSecond)
	{
		m_created = false;
		m_lifeLock = new Object();
		m_inputLock = new Object();
		m_events = new ArrayList<Event>();

		if (logFramesPerSecond)
			m_fps = new FrameRateCalculator();
	}

	/**
	 * The old view is only taken off its parent ViewGroup. The new view is stored but not attached
	 * anywhere here.
	 */
	public void setOpenGLView(BFSGLEngineView view)
	{
		// If we have one already, detach it from its parent
		if (m_openGLView != null)
		{
			ViewParent parent = m_openGLView.getParent();
			if (parent instanceof ViewGroup)
			{
				ViewGroup parentViewGroup = (ViewGroup) parent;
				parentViewGroup.removeView(m_openGLView);
			}
		}

		m_openGLView = view;
	}

	public void suspend()
	{
		synchronized (m_lifeLock)
		{
			nativeSuspend();

			// While this is set, onDrawFrame returns before both the update and the event
			// draining, so queued input accumulates until a later surface change resumes the
			// engine.
			m_suspended = true;
		}
	}

	public void resume()
	{
	}

	public void onTouchEvent(int type, int touchID, float x, float y, long eventTime)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new TouchEvent(type, touchID, x, y, eventTime));
		}
	}

	public void onKeyEvent(int type, int keyCode, long eventTime)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new KeyEvent(type, keyCode, eventTime));
		}
	}

	public void platformEvent(String name, String param0, String param1)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new PlatformEvent(name, param0, param1));
		}
	}

	public void onAsyncCallbackEvent(String callbackID, String param0, String param1)
	{
		synchronized (m_inputLock)
		{
			m_events.add(new CallbackEvent(callbackID, param0, param1));
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The usable display size is recorded before taking the lock, on every call, including the
		// one that resumes after suspend.
		BFSDeviceInfo.setUsableDisplayWidth(width);
		BFSDeviceInfo.setUsableDisplayHeight(height);
		synchronized (m_lifeLock)
		{
			if (!m_created)
			{
				nativeCreate(width, height);

				m_created = true;
			}
			else
			{
				if (m_suspended)
				{
					nativeResume();

					m_suspended = false;
				}
				else
				{
					nativeSurfaceChanged(width, height);
				}
			}
		}
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		synchronized (m_lifeLock)
		{
			// if we are suspended do not draw the frame
			if (m_suspended)
				return;

			if (m_fps != null)
				m_fps.onDrawFrame();

			nativeUpdate();
		}

		// Now that we've got locks out of the way, process events
		synchronized (m_inputLock)
		{
			// The two locks are taken one after the other, never nested. Input threads therefore
			// block only while the queue is being drained.
			Iterator<Event> iter = m_events.iterator();
			while (iter.hasNext())
			{
				Event event = iter.next();
				if (event.m_eventType == BFSEngine.EventTypeTouch)
				{
					TouchEvent touchEvent = (TouchEvent) event;

					nativeOnTouchEvent(touchEvent.m_touchType, touchEvent.m_touchID, touchEvent.m_touchX, touchEvent.m_touchY, touchEvent.m_eventTime);
				}
				else if (event.m_eventType == BFSEngine.EventTypeKey)
				{
					KeyEvent keyEvent = (KeyEvent) event;

					nativeOnKeyEvent(keyEvent.m_keyType, keyEvent.m_keyCode, keyEvent.m_eventTime);
				}
				else if (event.m_eventType == BFSEngine.EventTypePlatform)
				{
					PlatformEvent platformEvent = (PlatformEvent) event;

					nativeOnPlatformEvent(platformEvent.m_name, platformEvent.m_param0, platformEvent.m_param1);
				}
				else if (event.m_eventType == BFSEngine.EventTypeCallback)
				{
					CallbackEvent callbackEvent = (CallbackEvent) event;

					nativeOnAsyncCallback(callbackEvent.m_callbackID, callbackEvent.m_param0, callbackEvent.m_param1);
				}
			}

			// Clearing after the loop empties the whole queue. Other threads wait on the same lock
			// to add events, so nothing is added between the loop and the clear.
			m_events.clear();
		}
	}

	private static native void nativeCreate(int width, int height);

	private static native void nativeResume();

	private static native void nativeSuspend();

	private static native void nativeSurfaceChanged(int width, int height);

	private static native void nativeUpdate();

	private static native void nativeOnTouchEvent(int type, int id, float x, float y, long eventTime);

	private static native void nativeOnKeyEvent(int type, int keyCode, long eventTime);

	private static native void nativeOnPlatformEvent(String name, String param0, String param1);

	private static native void nativeOnAsyncCallback(String callbackID, String param0, String param1);

	private static class Event
	{
		public int m_eventType;

		public Event(int eventType)
		{
			m_eventType = eventType;
		}
	}

	private static class TouchEvent extends Event
	{
		public int m_touchType;
		public int m_touchID;
		public float m_touchX;
		public float m_touchY;
		public long m_eventTime;

		public TouchEvent(int touchType, int touchID, float touchX, float touchY, long eventTime)
		{
			super(BFSEngine.EventTypeTouch);
			m_touchType = touchType;
			m_touchID = touchID;
			m_touchX = touchX;
			m_touchY = touchY;
			m_eventTime = eventTime;
		}
	}

	private static class KeyEvent extends Event
	{
		public int m_keyType;
		public int m_keyCode;
		public long m_eventTime;

		public KeyEvent(int keyType, int keyCode, long eventTime)
		{
			super(BFSEngine.EventTypeKey);
			m_keyType = keyType;
			m_keyCode = keyCode;
			m_eventTime = eventTime;
		}
	}

	private static class PlatformEvent extends Event
	{
		public String m_name;
		public String m_param0;
		public String m_param1;

		public PlatformEvent(String name, String param0, String param1)
		{
			super(BFSEngine.EventTypePlatform);
			m_name = name;
			m_param0 = param0;
			m_param1 = param1;
		}
	}

	private static class CallbackEvent extends Event
	{
		public String m_callbackID;
		public String m_param0;
		public String m_param1;

		public CallbackEvent(String callbackID, String param0, String param1)
		{
			super(BFSEngine.EventTypeCallback);
			m_callbackID = callbackID;
			m_param0 = param0;
			m_param1 = param1;
		}
	}

	/**
	 * Keeps the last 250 frame durations in a ring buffer along with their running sum, and logs
	 * the average each time the index wraps.
	 */
	private static class FrameRateCalculator
	{
		private final int m_sampleCount = 250;
		private long[] m_samples = null;
		private int m_sampleIndex = 0;
		private long m_time = 0;
		private long m_frameStart = 0;

		public FrameRateCalculator()
		{
			m_samples = new long[m_sampleCount];
			m_sampleIndex = 0;
			m_frameStart = System.currentTimeMillis();
		}

		public void onDrawFrame()
		{
			long dt = System.currentTimeMillis() - m_frameStart;
			m_frameStart = System.currentTimeMillis();
			// Subtracting the slot's old value before adding the new one keeps m_time equal to the
			// sum of the buffer. The slots start at zero, so the first pass simply adds up.
			m_time -= m_samples[m_sampleIndex];
			m_time += dt;
			m_samples[m_sampleIndex] = dt;

			m_sampleIndex++;
			if (m_sampleIndex == m_sampleCount)
			{
				m_sampleIndex = 0;
				// For example, 250 frames summing to 4000 ms give 16 ms per frame, and 1000 / 16 =
				// 62.5 fps.
				double frameAverage = m_time / (double) m_sampleCount;
				BFSDebug.i(BFSEngineConstants.LOG_TAG, "Frame Average: " + frameAverage);

				double fps = 1000.0 / frameAverage;
				BFSDebug.i(BFSEngineConstants.LOG_TAG, "Current FPS: " + fps);
			}
		}
	}
}
