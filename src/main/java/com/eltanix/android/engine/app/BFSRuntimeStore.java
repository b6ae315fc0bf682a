package com.eltanix.android.engine.app;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.eltanix.android.debug.BFSDebug;

import java.util.HashMap;

// -------------------------------------------------------
// stores the state of the current run
public class BFSRuntimeStore {
    public static final String MAIN_APPLICATION_INSTANCE = "__runtime_main_application";
    public static final String MAIN_ACTIVITY_INSTANCE = "__runtime_main_activity";
    public static final String MAIN_HANDLER_INSTANCE = "__runtime_main_handler";
    public static final String MAIN_THREAD_INSTANCE = "__runtime_main_thread";
    public static final String ENGINE_INSTANCE = "__engine_instance";

    private static HashMap<String, Object> m_store = new HashMap<String, Object>();

    // -------------------------------------------------------
    // add object
    public synchronized static void set(String key, Object object) {
        // A null or empty key is ignored with a warning.
        if (key == null || key.length() == 0) {
            BFSDebug.w("bfsplatform", "BFSRuntimeStore.add(): Illegal key: " + key);
            return;
        }
        // Storing null removes the entry, so later gets return null.
        if (object != null) {
            m_store.put(key, object);
        } else {
            m_store.remove(key);
        }
    }

    // -------------------------------------------------------
    // get object
    public synchronized static Object get(String key) {
        Object retVal = null;
        // A null key returns null.
        if (key != null) {
            retVal = m_store.get(key);
        }
        return retVal;
    }

    // -------------------------------------------------------
    // get the current instance of the main activity
    public static Activity getMainActivityInstance() {
        // Throws ClassCastException if something else was stored under this key.
        return (Activity) get(MAIN_ACTIVITY_INSTANCE);
    }

    // -------------------------------------------------------
    // sets the current instance of the main activity
    public static void setMainActivityInstance(Activity instance) {
        set(MAIN_ACTIVITY_INSTANCE, instance);
    }

    // -------------------------------------------------------
    // clears the current instance of the main activity
    public static void clearMainActivityInstance(Activity instance) {
        Activity current = getMainActivityInstance();
        // Compared by identity, so only the registered instance can clear itself.
        if (current == instance) {
            set(MAIN_ACTIVITY_INSTANCE, null);
        }
    }


    // -------------------------------------------------------
    // gets the current instance of the main application
    public static Application getMainApplicationInstance() {
        return (Application) get(MAIN_APPLICATION_INSTANCE);
    }

    // -------------------------------------------------------
    // sets the current instance of the main application
    public static void setMainApplicationInstance(Application instance) {
        set(MAIN_APPLICATION_INSTANCE, instance);
    }

    // -------------------------------------------------------
    // gets the current instance of the main engine handler
    public static Handler getMainHandlerInstance() {
        return (Handler) get(MAIN_HANDLER_INSTANCE);
    }

    // -------------------------------------------------------
    // sets the current instance of the main engine handler
    public static void setMainHandlerInstance(Handler instance) {
        set(MAIN_HANDLER_INSTANCE, instance);
    }

    // -------------------------------------------------------
    // gets the current instance of the main thread
    public static Thread getMainThreadInstance() {
        return (Thread) get(MAIN_THREAD_INSTANCE);
    }

    // -------------------------------------------------------
    // sets the current instance of the main thread
    public static void setMainThreadInstance(Thread instance) {
        set(MAIN_THREAD_INSTANCE, instance);
    }

    // -------------------------------------------------------
    // gets the current instance of the main engine
    public static BFSEngine getEngineInstance() {
        return (BFSEngine) get(ENGINE_INSTANCE);
    }

    // -------------------------------------------------------
    // sets the current instance of the main engine
    public static void setEngineInstance(BFSEngine instance) {
        set(ENGINE_INSTANCE, instance);
    }
}
