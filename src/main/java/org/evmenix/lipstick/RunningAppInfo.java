package org.evmenix.lipstick;

/** One running task, as getRunningApps lists it; category is "hidden" or null. */
public class RunningAppInfo {
    public int taskId;
    public String packageName;
    public String category;
}
