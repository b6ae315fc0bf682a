/*
 * Exposes static constants and helpers that read version, build and storefront details from the
 * main application instance held by BFSRuntimeStore, cast to BFSEngineApplication. Each helper
 * returns a fallback when that instance is null: an empty string, -1, false or
 * INSTALL_SOURCE_UNKNOWN.
 */
package com.eltanix.android.mopub;

import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;

/**
 * Constants, with a space for a few utility functions for mopub.
 */
public class BFSMoPubConstants {
    public static final String LOG_TAG = "bfs_mopub";
    /**
     * These three install-source codes are the values getInstallerSource returns.
     */
    public static final int INSTALL_SOURCE_GOOGLE = 0;
    public static final int INSTALL_SOURCE_AMAZON = 1;
    public static final int INSTALL_SOURCE_UNKNOWN = 2;

    public static String getApplicationVersion() {
        BFSEngineApplication application =
                (BFSEngineApplication)BFSRuntimeStore.getMainApplicationInstance();
        return application != null ? application.getApplicationVersion() : "";
    }

    public static int getApplicationVersionCode() {
        BFSEngineApplication application =
                (BFSEngineApplication)BFSRuntimeStore.getMainApplicationInstance();
        return application != null ? application.getApplicationVersionCode() : -1;
    }

    public static boolean isDebugBuild() {
        BFSEngineApplication application =
                (BFSEngineApplication)BFSRuntimeStore.getMainApplicationInstance();
        return application != null && application.getBuildConfiguration() ==
                BFSEngineApplication.Configuration.Debug;
    }

    public static int getInstallerSource() {
        BFSEngineApplication application =
                (BFSEngineApplication)BFSRuntimeStore.getMainApplicationInstance();
        if (application != null) {
            // Amazon is checked before Google, so if both "target-storefront" checks pass, the
            // result is INSTALL_SOURCE_AMAZON.
            if (application.checkBuildConfigurationParameter("target-storefront",
                    "amazon")) {
                return INSTALL_SOURCE_AMAZON;
            } else if (application.checkBuildConfigurationParameter("target-storefront",
                    "google")) {
                return INSTALL_SOURCE_GOOGLE;
            }
        }
        // Reached when there is no application instance or when neither storefront value matches.
        return INSTALL_SOURCE_UNKNOWN;
    }
}
