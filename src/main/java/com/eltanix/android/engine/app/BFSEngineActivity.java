/*
 * Hosts the engine's OpenGL surface in a full-screen black layout, first showing a series of
 * splash images when the process has not yet completed one. onCreate() shows the first splash
 * image and takes the shared engine from BFSRuntimeStore. onResume() then either starts a timer
 * whose SplashTask steps through the images and, after the last one, posts doResume() to the main
 * handler, or calls doResume() at once. Subclasses take it from there: startGame() swaps the
 * splash for a newly built GL view, and resumeEngine() and pauseEngine() pass lifecycle changes to
 * the view, the engine and, below API 9, a thread that calls System.gc() every second. Menu and
 * Back keys go to the engine instead of the framework.
 */
package com.eltanix.android.engine.app;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.analytics.BFSAnalyticsEvent;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.opengl.BFSGL1EngineView;
import com.eltanix.android.engine.opengl.BFSGL2EngineView;
import com.eltanix.android.engine.opengl.BFSGLEngineView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the splash resources and delay, the surface options, and doResume(), which is
 * reached only after any splash sequence has ended.
 */
public abstract class BFSEngineActivity extends BFSActivity {
	// Constants
	private static final int GARBAGE_COLLECTION_INTERVAL = 1000; // ms
	
	// Members
	private BFSGLEngineView m_openGLView = null;
	/**
	 * Created only below API 9 and null otherwise, so each use below checks for null first.
	 */
	private GCThread m_gcThread = null;
	private BFSEngine m_engine = null;
	/**
	 * Set by prepareEngine(); until then resumeEngine() and pauseEngine() leave the engine itself
	 * alone.
	 */
	private boolean m_startedEngine = false;
	private boolean m_startedGame = false;
	private ImageView m_splashImage = null;
	private RelativeLayout m_layout = null;
	/**
	 * Index of the splash image on screen, or -1 when no splash sequence is running; onResume()
	 * uses it to choose between starting the splash timer and calling doResume().
	 */
	private int m_splashIndex = -1;
	private Timer m_splashTimer = null;
	
	/**
	 * Static, so it outlives this instance: once a splash sequence completes, later activity
	 * instances in the same process skip the splash.
	 */
	private static boolean m_initialPresentation = true;
	 
	// -------------------------------------------------------
	// init this activity
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_startedGame = false;
		m_startedEngine = false;
		m_splashIndex = -1;
		
		m_layout = new RelativeLayout(this);
		m_layout.setBackgroundColor(Color.BLACK);
		if (m_initialPresentation == true) {
			final int[] resources = getSplashScreenResources();
			// With null or empty resources, m_splashIndex stays -1 and onResume() goes straight to
			// doResume().
			if (resources != null && resources.length > 0) {
				m_splashIndex = 0;
				m_splashImage = new ImageView(this);
				m_splashImage.setImageResource(resources[m_splashIndex]);
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				m_layout.addView(m_splashImage, params);
			}
		}
		setContentView(m_layout);
		
		BFSRuntimeStore.setMainActivityInstance(this);
		
		// periodic garbage collection thread, only on API versions < 9
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			m_gcThread = new GCThread();
		}

		m_engine = BFSRuntimeStore.getEngineInstance();
	}


	public RelativeLayout getMainLayout() {
		return m_layout;
	}

	protected boolean isGameStarted() {
		return m_startedGame;
	}
	
	protected void startGame() {
		if (m_startedGame == false) {
			BFSDebug.i("bfsplatform", "BFSEngineActivity: startingGame()");
			
			if (m_splashImage != null) {
				m_layout.removeView(m_splashImage);
				m_splashImage = null;
			}

			// Runs before the view is attached, so m_startedEngine is already true when
			// resumeEngine() or pauseEngine() is next called.
			prepareEngine();
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// Index 0 puts the GL view first among the layout's children, so any other children
			// draw over it; getOpenGLView() builds a new view on each call.
			m_layout.addView(getOpenGLView(), 0, params);
			// The flag makes later startGame() calls do nothing, so only one GL view is ever
			// added.
			m_startedGame = true;
		}
	}
	
	public void onGameReady()
	{
		// intentionally no-op, for derived classes
	}
	
	protected void prepareEngine() {
		m_startedEngine = true;
		if (m_gcThread != null) {
			// Thread.start() may be called only once and this thread's loop never ends, so a
			// thread that has already started is woken through resumeExecution() instead.
			if (m_gcThread.isAlive() == false) {
				m_gcThread.start();
			} else {
				m_gcThread.resumeExecution();
			}
		}
	}
	
	protected void resumeEngine() {
		if (m_openGLView != null) {
			m_openGLView.onResume();
		}
		
		if (m_startedEngine) {
			m_engine.resume();
		}
		
		if (m_gcThread != null) {
			if (m_gcThread.isAlive() == false) {
				m_gcThread.start();
			} else {
				m_gcThread.resumeExecution();
			}
		}		
	}
	
	protected abstract void doResume();
	
	protected void pauseEngine() {
		if (m_openGLView != null) {
			m_openGLView.onPause();
		}			
	
		if (m_startedEngine) {
			m_engine.suspend();
		}
		
		if (m_gcThread != null) {
			m_gcThread.pauseExecution();
		}		
	}
	
	// -------------------------------------------------------
	// called when the activity is started
	protected void onStart() {
		super.onStart();
		
		// analytics: session start
		BFSAnalytics.onSessionStart(this);

		// some more general session info
		try {
			PackageManager pm = this.getPackageManager();
			// The installer name can be null; the event then records the text "null" instead.
			String installationSource = pm.getInstallerPackageName(this.getPackageName());
			
			BFSAnalyticsEvent event = BFSAnalytics.newEvent("SESSION_START");
			event.addParameter("SOURCE", (installationSource != null ? installationSource : "null"))
					.addParameter("MODEL", Build.MODEL)
					.addParameter("BRAND", Build.BRAND)
					.addParameter("OSVER", Build.VERSION.RELEASE)
					.send();
		} catch (Exception e) {
			// A failure while gathering or sending the event is logged and does not stop
			// onStart().
			BFSDebug.i("bfsplatform", "BFSEngineActivity.onStart()", e);
		}
		
	}
	
	// -------------------------------------------------------
	// called when the activity is resumed
	protected void onResume() {
		super.onResume();

		if (m_splashIndex != -1) {
			m_splashTimer = new Timer();
			// The first run also waits one delay, so each image stays up for one delay: with 3
			// images and 2000 ms, the image changes at 2 s and 4 s, and at 6 s the task ends the
			// sequence and posts doResume().
			m_splashTimer.schedule(new SplashTask(), getSplashScreenDelayInMillis(), getSplashScreenDelayInMillis());
		} else {
			doResume();
		}
	}
	
	// -------------------------------------------------------
	// called when the activity is paused
	protected void onPause() {
		super.onPause();
		
		// The splash timer stops while paused, and onResume() starts a new one from the image
		// on screen.
		if (m_splashTimer != null) {
			m_splashTimer.cancel();
			m_splashTimer = null;
		}
	}
	
	// -------------------------------------------------------
	// called when the activity is finished
	public void finish() {
		// The engine belongs to the application and outlives this activity, so it is detached from
		// the view here.
		m_engine.setOpenGLView(null);

		super.finish();
	}
	
	// -------------------------------------------------------
	// called when the activity is stopped
	protected void onStop() {
		super.onStop();
		// analytics: session end
		BFSAnalytics.onSessionEnded(this);
		
	}
	
	// -------------------------------------------------------
	// called when the activity is destroyed
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears the entry only if it still points to this instance, so an older instance being
		// destroyed cannot clear a newer one that has registered itself.
		BFSRuntimeStore.clearMainActivityInstance(this);
	}

	// -------------------------------------------------------
	// ANDROID API: keydown interceptor
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Menu and Back are claimed and passed to the engine with the event time; other keys
		// get the framework's default handling, and its result is returned.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeDown, BFSEngine.KeyEventCodeMenu, event.getEventTime());
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeDown, BFSEngine.KeyEventCodeBack, event.getEventTime());
		} else {
			handled = super.onKeyDown(keyCode, event);		
		}
		return handled;
	}

	// -------------------------------------------------------
	// ANDROID API: keyup interceptor
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Same as onKeyDown(), but sends the up event type.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeUp, BFSEngine.KeyEventCodeMenu, event.getEventTime());
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_engine.onKeyEvent(BFSEngine.KeyEventTypeUp, BFSEngine.KeyEventCodeBack, event.getEventTime());
		} else {
			handled = super.onKeyUp(keyCode, event);		
		}
		return handled;
	}

	// -------------------------------------------------------
	// returns the open GL view
	protected GLSurfaceView getOpenGLView() {
		// The subclass's answer chooses the view class; both views get the same translucency,
		// depth-buffer and engine arguments.
		if (useOpenGLESv2()) {
			BFSDebug.i("bfsplatform", "BFSEngineActivity: Using OpenGLES 2.0");
			m_openGLView = new BFSGL2EngineView(this, isTranslucent(), useDepthBuffer(), m_engine);
		} else {
			BFSDebug.i("bfsplatform", "BFSEngineActivity: Using OpenGLES 1.x");
			m_openGLView = new BFSGL1EngineView(this, isTranslucent(), useDepthBuffer(), m_engine);
		}

		return m_openGLView;
	}

	// -------------------------------------------------------
	// garbage collection thread
	private static class GCThread extends Thread {
		/**
		 * Volatile because the UI thread writes it through pauseExecution() and resumeExecution()
		 * while this thread reads it.
		 */
		private volatile boolean m_running = false;
		
		// -------------------------------------------------------
		// create thread
		public GCThread() {
			m_running = true;
		}
			
		// -------------------------------------------------------
		// overriden run() method
		public void run() {
			// run forever
			while (true) {				
				// run until not active
				while (m_running) {
					try {
						// A timed wait instead of a sleep lets resumeExecution()'s notify end the
						// interval early; either way System.gc() runs once per wake-up.
						synchronized (this) { this.wait(BFSEngineActivity.GARBAGE_COLLECTION_INTERVAL); }
					} catch (Exception e) { } 
					System.gc();
				}
				
				// wait
				try {
					// Blocks until resumeExecution() notifies, unless it already ran.
					synchronized (this) { if (!m_running) this.wait(); }
				} catch (Exception e) { }
			}
		}
		
		// -------------------------------------------------------
		// stops running
		public void pauseExecution() {
			m_running = false;
		}
		
		// -------------------------------------------------------
		// resumes running
		public void resumeExecution() {
			m_running = true;
			// Notifies under the same monitor that run() holds while it checks m_running and
			// waits, so a resume cannot fall between that check and the wait.
			synchronized (this) { this.notify(); }
		}
	}
	
	// -------------------------------------------------------
	// need to return whether or not the surface is translucent
	protected boolean isTranslucent() {
		return false;
	}
	
	// -------------------------------------------------------
	// return yes if you want a depth buffer to be added to your surface or not
	protected abstract boolean useDepthBuffer();

	// -------------------------------------------------------
	// return yes if you want to use OpenGL ES v2.0
	protected abstract boolean useOpenGLESv2();

	protected abstract int[] getSplashScreenResources();
	
	protected abstract int getSplashScreenDelayInMillis();

	
	/**
	 * Runs on the Timer's thread, so image changes and doResume() are posted to the main handler
	 * instead of touching views directly.
	 */
	private class SplashTask extends TimerTask {

		@Override
		public void run() {
			// Advanced first so the index points at the next image, then copied to a final local
			// that the posted Runnable can capture.
			m_splashIndex++;
			final int[] resources = getSplashScreenResources();
			final int index = m_splashIndex;
			// The splash resources are read again on each run; once the index passes the last one,
			// the sequence ends.
			if (resources != null && index < resources.length) {
				BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
					
					@Override
					public void run() {
						m_splashImage.setImageResource(resources[index]);
					}
				});
			} else {
				// Cancelling from inside the task stops further runs, and clearing
				// m_initialPresentation keeps later instances from showing the splash again.
				m_splashIndex = -1;
				m_splashTimer.cancel();
				m_splashTimer = null;
				m_initialPresentation = false;
				BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
					
					@Override
					public void run() {
						doResume();
					}
				});
			}
		}
		
	}

}
