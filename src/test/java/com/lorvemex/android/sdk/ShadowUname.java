/*
 * Robolectric shadow that answers libcore.io.Linux's uname() with values from the JVM's os.*
 * system properties.
 */
package com.lorvemex.android.sdk;

import android.system.StructUtsname;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric leaves the native uname() unimplemented (it returns null); this shadow answers with
 * the machine's own kernel, as a device would, so that Environment.shared can be built.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowUname extends ShadowLinux {
    @Implementation
    public StructUtsname uname() {
        // Arguments follow StructUtsname's order: sysname, nodename, release, version, machine.
        // The nodename is fixed as "localhost" and the version as "#1".
        return new StructUtsname(System.getProperty("os.name"), "localhost", System.getProperty("os.version"),
                "#1", System.getProperty("os.arch"));
    }
}
