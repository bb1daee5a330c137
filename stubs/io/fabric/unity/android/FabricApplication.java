package io.fabric.unity.android;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for Fabric's Unity wrapper Application, which is not served here: a plain Application
 * that logs its start, so the game's Application can extend it as it does the real one.
 */
public class FabricApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Fabric", "FabricApplication started");
    }
}
