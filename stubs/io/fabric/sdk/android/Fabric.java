/*
 * Stand-in for the Fabric SDK entry point, which no registry serves: with() only accepts the kits
 * and starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
