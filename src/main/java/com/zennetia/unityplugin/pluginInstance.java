/*
 * One public static field shared by all code in the process, null until something assigns it.
 */
package com.zennetia.unityplugin;

import android.app.Activity;

/**
 * Holds the game's activity, which the game's C# side sets. SignalRWorker uses it as the
 * notification context when it is set.
 */
public class pluginInstance {
    public static Activity unityActivity;
}
