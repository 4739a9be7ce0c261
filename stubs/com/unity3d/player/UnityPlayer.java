package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player class, which a Unity project brings; it is left out of the built jar.
 * It holds the game's activity and prints each message sent to a GameObject, keeping them in order.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message as "gameObjectName.methodName: message", in the order received. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        String line = gameObjectName + "." + methodName + ": " + message;
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
