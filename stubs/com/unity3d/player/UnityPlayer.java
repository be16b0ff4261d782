package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class, which can't run here. It holds only the activity
 * that Unity runs in, which the engine would set and which stays null until something sets it.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
