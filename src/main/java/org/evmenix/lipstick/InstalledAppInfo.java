package org.evmenix.lipstick;

/** One launchable package, as getInstalledApps lists it. */
public class InstalledAppInfo {
    public String appLabel;
    public String packageName;
}
