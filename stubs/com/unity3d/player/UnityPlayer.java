package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Java side of the Unity engine, which can't run here. UnitySendMessage keeps
 * each message in order, for the game's C# part to read, and prints it.
 */
public class UnityPlayer {
    /**
     * The game's activity while Unity runs; null otherwise.
     */
    public static Activity currentActivity;

    /**
     * Each message as {gameObject, method, message}.
     */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    /**
     * Unity would call the named method on that game object; this stub only records and prints.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("Unity <- " + gameObject + "." + method + " " + message);
    }
}
