// Stand-in for the Kingdee Cosmic platform: applications by number (the number is the id here).
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
