/*
 * Ties an FMOD audio device to the activity's lifecycle: the device, made with the addon, is
 * started in onStart and stopped in onStop, the other lifecycle hooks do nothing, and the addon
 * reports itself as type Other.
 */
package com.eltanix.android.fmod;

import android.app.Activity;

import com.eltanix.android.engine.app.BFSActivityAddon;

import org.fmod.FMODAudioDevice;

/**
 * Runs the FMOD audio device while the activity is started.
 */
public class BFSFMODAddon extends BFSActivityAddon {
    public static final String NAME = "BFSFMODAddon";

    private FMODAudioDevice m_audioDevice = new FMODAudioDevice();

    public BFSFMODAddon(Activity activity) {
        super(activity);
    }

    public String getName() {
        return NAME;
    }

    public AddonType getType() {
        return AddonType.Other;
    }

    public void onCreate() {}

    public void onStart() {
        m_audioDevice.start();
    }

    public void onStop() {
        m_audioDevice.stop();
    }

    public void onPause() {}

    public void onResume() {}

    public void onDestroy() {}
}
