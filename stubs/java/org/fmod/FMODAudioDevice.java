// Stand-in for FMOD Ex's Java audio device: logs start and stop, plays no sound.
package org.fmod;

import android.util.Log;

public class FMODAudioDevice {
    public void start() {
        Log.i("FMODAudioDevice", "start()");
    }

    public void stop() {
        Log.i("FMODAudioDevice", "stop()");
    }
}
