/*
 * Keeps a static list of pushed activities so they can all be finished together; exit finishes
 * them all and then ends the process with status 0.
 */
package com.evdario.util;

import android.app.Activity;

import java.util.LinkedList;

public class ActivityStack {

    private static final LinkedList<Activity> activities = new LinkedList<Activity>();
    private static boolean exitEnabled = true;

    public ActivityStack() {
    }

    public static void push(Activity activity) {
        activities.add(activity);
    }

    public static void exit() {
        finishAll();
        System.exit(0);
    }

    public static void finishAll() {
        try {
            for (Activity activity : activities) {
                // Each finish failure is swallowed on its own, so the loop still reaches every
                // entry before the list is cleared.
                try {
                    activity.finish();
                } catch (Exception e) {
                }
            }
            activities.clear();
        } catch (Exception e) {
        }
    }
}
