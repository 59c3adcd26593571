package com.gt;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * A static facade over the IGTManager system service. Every public method catches Throwable, logs
 * it under TAG and returns a fixed fallback instead of propagating. Callers therefore never see an
 * exception and cannot tell a failed call from a real result equal to the fallback. Catching
 * Throwable rather than Exception also absorbs Errors such as NoSuchMethodError. A void setter
 * gives the caller no sign that nothing was applied; only the log records it.
 */
public class Manager {
    private static final String TAG = "DEBUG Manager";
    /**
     * This is the API level supportVersion(Context) checks against, and all three parts are
     * compared. Raising any part makes that check fail on firmware below the new level.
     */
    private static final Version CURRENT_VERSION = new Version(1, 7, 20);

    /**
     * Looks up the system service registered as "gt_manager". If the lookup throws or the object
     * is not an IGTManager (ClassCastException), this returns null instead of throwing. Every
     * wrapper passes the result through Objects.requireNonNull, so a missing service becomes a
     * NullPointerException that the wrapper's own catch logs and turns into its fallback.
     */
    private static IGTManager manager(Context context) {
        try {
            return (IGTManager) context.getSystemService("gt_manager");
        } catch (Throwable ignore) {
        }
        // Reached only after a failed lookup or cast. getSystemService can also return null for a
        // name it does not know, and that null is passed back unchanged from the try.
        return null;
    }

    /**
     * @return true if the system supports the Manager API version of this library.
     */
    public static boolean supportVersion(Context context) {
        // The patch is compared too, so a system at 1.7.19 reports false here even though major
        // and minor match.
        return supportVersion(context, CURRENT_VERSION.major, CURRENT_VERSION.minor, CURRENT_VERSION.patch);
    }

    @Deprecated
    public static boolean supportVersion(Context context, int major, int minor) {
        // Passing -1 makes support() skip the patch, so only major.minor has to be reached.
        return supportVersion(context, major, minor, -1);
    }

    /**
     * @param patch -1 to skip the patch comparison.
     * @return true if the system Manager API version is at least major.minor.patch.
     */
    public static boolean supportVersion(Context context, int major, int minor, int patch) {
        // Any failure while reading or parsing the system version, including a
        // NumberFormatException from a part that is not numeric, counts as unsupported rather than
        // being thrown.
        try {
            Version current = Version.getVersionFromSystem(context);
            // Null means neither the full version nor the firmware name produced a three-part
            // version.
            if (current == null)
                return false;
            return current.support(major, minor, patch);
        } catch (Throwable ignore) {
        }

        return false;
    }

    /**
     * @param enabled true to show navigation bar. false to hide.
     */
    public static void setShowNavBar(Context context, boolean enabled) {
        try {
            // If the service is absent, the setting is not applied and only the log records it.
            // The same holds for every void setter below.
            Objects.requireNonNull(manager(context)).setShowNavBar(enabled);
        } catch (Throwable ignore) {
            Log.e(TAG, "setShowNavBar", ignore);
        }
    }

    /**
     * @return true if showing navigation bar.
     */
    public static boolean isShowNavBar(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isShowNavBar();
        } catch (Throwable ignore) {
            Log.e(TAG, "isShowNavBar", ignore);
        }

        // Failure reports the navigation bar as shown, the same as a real "shown" answer.
        return true;
    }

    /**
     * @param enabled true to show status bar. false to hide.
     */
    public static void setShowStatusBar(Context context, boolean enabled) {
        try {
            Objects.requireNonNull(manager(context)).setShowStatusBar(enabled);
        } catch (Throwable ignore) {
            Log.e(TAG, "setShowStatusBar", ignore);
        }
    }

    /**
     * @return true if showing status bar.
     */
    public static boolean isShowStatusBar(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isShowStatusBar();
        } catch (Throwable ignore) {
            Log.e(TAG, "isShowStatusBar", ignore);
        }

        // Failure reports the status bar as shown, the same as a real "shown" answer.
        return true;
    }

    /**
     * @param enabled true to enable status bar drop down. false to disable.
     */
    public static void setStatusBarDrop(Context context, boolean enabled) {
        try {
            Objects.requireNonNull(manager(context)).setStatusBarDrop(enabled);
        } catch (Throwable ignore) {
            Log.e(TAG, "setStatusBarDrop", ignore);
        }
    }

    /**
     * @return true if enabling status bar drop down.
     */
    public static boolean isStatusBarDrop(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isStatusBarDrop();
        } catch (Throwable ignore) {
            Log.e(TAG, "isStatusBarDrop", ignore);
        }

        // Failure reports the drop down as enabled, the same as a real answer of true.
        return true;
    }

    /**
     * @return Manager API version.
     */
    public static String getVersion(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getVersion();
        } catch (Throwable ignore) {
            Log.e(TAG, "getVersion", ignore);
        }

        return "";
    }

    /**
     * @return Full Manager API version.
     */
    public static String getVersionFull(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getVersionFull();
        } catch (Throwable ignore) {
            Log.e(TAG, "getVersionFull", ignore);
        }

        // An empty result here makes Version.getVersionFromSystem fall back to the short version.
        return "";
    }

    /**
     * @return mac of device
     */
    public static String getMac(Context context, String iName) {
        try {
            return Objects.requireNonNull(manager(context)).getMac(iName);
        } catch (Throwable ignore) {
            Log.e(TAG, "getMac", ignore);
        }

        return "";
    }

    /**
     * @return mac of Ethernet
     */
    public static String getEthMac(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getEthMac();
        } catch (Throwable ignore) {
            Log.e(TAG, "getEthMac", ignore);
        }

        return "";
    }

    /**
     * @return mac of Wifi
     */
    public static String getWifiMac(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getWifiMac();
        } catch (Throwable ignore) {
            Log.e(TAG, "getWifiMac", ignore);
        }

        return "";
    }

    /**
     * @return SN number
     */
    public static String getDeviceSN(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getDeviceSN();
        } catch (Throwable ignore) {
            Log.e(TAG, "getDeviceSN", ignore);
        }

        return "";
    }

    /**
     * @return Board name.
     */
    public static String getDeviceModel(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getDeviceModel();
        } catch (Throwable ignore) {
            Log.e(TAG, "getDeviceModel", ignore);
        }

        return "";
    }

    /**
     * @return Board alias, or the board name if it cannot be read.
     */
    public static String getDeviceModelAlias(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getDeviceModelAlias();
        } catch (Throwable ignore) {
            Log.e(TAG, "getDeviceModelAlias", ignore);
        }

        // When the alias cannot be read, the board name is returned instead. If that also fails,
        // getDeviceModel's own fallback "" applies and two log entries are written.
        return getDeviceModel(context);
    }

    /**
     * @param alias Board alias.
     */
    public static void setDeviceModelAlias(Context context, String alias) {
        try {
            Objects.requireNonNull(manager(context)).setDeviceModelAlias(alias);
        } catch (Throwable ignore) {
            Log.e(TAG, "setDeviceModelAlias", ignore);
        }
    }

    /**
     * Get the complete version name of the current system.
     */
    public static String getFirmwareVersion(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getFirmwareVersion();
        } catch (Throwable ignore) {
            Log.e(TAG, "getFirmwareVersion", ignore);
        }

        return "";
    }

    /**
     * @return IMEI of SIM-CARD
     */
    public static String getImei(Context context, int slotId) {
        try {
            return Objects.requireNonNull(manager(context)).getImei(slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "getImei", ignore);
        }

        return "";
    }

    /**
     * @return IMSI
     */
    public static String getImsi(Context context, int slotId) {
        try {
            return Objects.requireNonNull(manager(context)).getImsi(slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "getImsi", ignore);
        }

        return "";
    }

    /**
     * @return ICC ID
     */
    public static String getIccId(Context context, int slotId) {
        try {
            return Objects.requireNonNull(manager(context)).getIccId(slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "getIccId", ignore);
        }

        return "";
    }

    /**
     * @return phone number.
     */
    public static String getPhoneNumber(Context context, int slotId) {
        try {
            return Objects.requireNonNull(manager(context)).getPhoneNumber(slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "getPhoneNumber", ignore);
        }

        return "";
    }

    /**
     * @return true if there is a sim card in the slot.
     */
    public static boolean hasSim(Context context, int slotId) {
        try {
            return Objects.requireNonNull(manager(context)).hasSim(slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "hasSim", ignore);
        }

        // False on failure, so an unreachable service looks the same as an empty slot.
        return false;
    }

    /**
     * @return sim card slot quantity
     */
    public static int getSimSlotNum(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getSimSlotNum();
        } catch (Throwable ignore) {
            Log.e(TAG, "getSimSlotNum", ignore);
        }

        // 0 slots on failure, so a loop over slot ids based on this count runs no iterations.
        return 0;
    }

    /**
     * @return Signal dbm, Integer.MAX_VALUE if get failed.
     */
    public static int getSignalDbm(Context context, int slotId) {
        try {
            return Objects.requireNonNull(manager(context)).getSignalDbm(slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "getSignalDbm", ignore);
        }

        // Integer.MAX_VALUE marks failure because a real dBm reading is far below it. Test for it
        // before using the value in arithmetic or comparisons.
        return Integer.MAX_VALUE;
    }

    /**
     * @return ASU (Arbitrary Strength Unit) level, -1 if get failed.
     */
    public static int getSignalAsuLevel(Context context, int slotId) {
        try {
            return Objects.requireNonNull(manager(context)).getSignalAsuLevel(slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "getSignalAsuLevel", ignore);
        }

        // -1 marks failure and is kept apart from real ASU levels, which are not negative.
        return -1;
    }

    /**
     * @return how many bars of signal level can be shown on device, -1 if get failed.
     */
    public static int getSignalLevel(Context context, int slotId) {
        try {
            return Objects.requireNonNull(manager(context)).getSignalLevel(slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "getSignalLevel", ignore);
        }

        // -1 marks failure; a real bar count is 0 or more.
        return -1;
    }

    /**
     * Request a reboot, optionally specifying the reason for rebooting
     *
     * @param reason is the reason for rebooting or, null.
     */
    public static void reboot(Context context, String reason) {
        try {
            Objects.requireNonNull(manager(context)).reboot(reason);
        } catch (Throwable ignore) {
            Log.e(TAG, "reboot", ignore);
        }
    }

    /**
     * Request a reboot.
     */
    public static void reboot(Context context) {
        try {
            Objects.requireNonNull(manager(context)).reboot();
        } catch (Throwable ignore) {
            Log.e(TAG, "reboot", ignore);
        }
    }

    /**
     * Request a shutdown, optionally specifying the reason for shutting down
     *
     * @param confirm set true if don't want to shutdown right away.
     * @param reason  is the reason for shutting down or specify null,
     * @param wait    set true and shutdown will not return until we go into shutdown
     */
    public static void shutdown(Context context, boolean confirm, String reason, boolean wait) {
        try {
            Objects.requireNonNull(manager(context)).shutdown(confirm, reason, wait);
        } catch (Throwable ignore) {
            Log.e(TAG, "shutdown", ignore);
        }
    }

    /**
     * Request a shutdown.
     */
    public static void shutdown(Context context) {
        try {
            Objects.requireNonNull(manager(context)).shutdown();
        } catch (Throwable ignore) {
            Log.e(TAG, "shutdown", ignore);
        }
    }

    /**
     * Adjusting the LED Brightness.
     *
     * @param brightness Brightness range:  (0-255)
     */
    public static void setLedBrightness(Context context, int index, int brightness) {
        try {
            Objects.requireNonNull(manager(context)).setLedBrightness(index, brightness);
        } catch (Throwable ignore) {
            Log.e(TAG, "setLedBrightness", ignore);
        }
    }

    /**
     * @return LED brightness.  (0-255)
     */
    public static int getLedBrightness(Context context, int index) {
        try {
            return Objects.requireNonNull(manager(context)).getLedBrightness(index);
        } catch (Throwable ignore) {
            Log.e(TAG, "getLedBrightness", ignore);
        }

        // 0 on failure, the same value a real reading can return.
        return 0;
    }

    /**
     * Adjusting the screen backlight Brightness.
     *
     * @param brightness Brightness range:  (0-255)
     */
    public static void setScreenBrightness(Context context, int brightness) {
        try {
            Objects.requireNonNull(manager(context)).setScreenBrightness(brightness);
        } catch (Throwable ignore) {
            Log.e(TAG, "setScreenBrightness", ignore);
        }
    }

    /**
     * @return Screen light level. (0-255)
     */
    public static int getScreenBrightness(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getScreenBrightness();
        } catch (Throwable ignore) {
            Log.e(TAG, "getScreenBrightness", ignore);
        }

        // 0 on failure, the same value a real reading can return.
        return 0;
    }

    /**
     * Set the value of the named GPIO.
     */
    public static void setGpioByName(Context context, String name, int val) {
        try {
            Objects.requireNonNull(manager(context)).setGpioByName(name, val);
        } catch (Throwable ignore) {
            Log.e(TAG, "setGpioByName", ignore);
        }
    }

    /**
     * @return the value of the named GPIO, -1 if get failed.
     */
    public static int getGpioByName(Context context, String name) {
        try {
            return Objects.requireNonNull(manager(context)).getGpioByName(name);
        } catch (Throwable ignore) {
            Log.e(TAG, "getGpioByName", ignore);
        }

        // -1 on failure, as the doc comment states.
        return -1;
    }

    /**
     * @return the forced camera orientation
     */
    public static int getCameraForceOrientation(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getCameraForceOrientation();
        } catch (Throwable ignore) {
            Log.e(TAG, "getCameraForceOrientation", ignore);
        }

        return 0;
    }

    /**
     * set camera force orientation
     */
    public static void setCameraForceOrientation(Context context, int orientation) {
        try {
            Objects.requireNonNull(manager(context)).setCameraForceOrientation(orientation);
        } catch (Throwable ignore) {
            Log.e(TAG, "setCameraForceOrientation", ignore);
        }
    }

    /**
     * set the time of System.
     *
     * @param when time
     */
    public static void setSystemTime(Context context, Calendar when) {
        try {
            Objects.requireNonNull(manager(context)).setSystemTime(when);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSystemTime", ignore);
        }
    }

    /**
     * set the time of System.
     *
     * @param when time in milliseconds.
     */
    public static void setSystemTime(Context context, long when) {
        try {
            Objects.requireNonNull(manager(context)).setSystemTime(when);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSystemTime", ignore);
        }
    }

    /**
     * Set the password of the system settings.
     *
     * @param pass the password.
     */
    public static void setSettingPasswd(Context context, String pass) {
        try {
            Objects.requireNonNull(manager(context)).setSettingPasswd(pass);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSettingPasswd", ignore);
        }
    }

    /**
     * get Setting Password
     *
     * @return password string
     */
    public static String getSettingPasswd(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getSettingPasswd();
        } catch (Throwable ignore) {
            Log.e(TAG, "getSettingPasswd", ignore);
        }

        return "";
    }

    /**
     * @return true if allowed password to access system settings
     */
    public static boolean isSettingsPasswdAllowed(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isSettingsPasswdAllowed();
        } catch (Throwable ignore) {
            Log.e(TAG, "isSettingsPasswdAllowed", ignore);
        }

        // Failure reports true, the same as a real "allowed".
        return true;
    }

    /**
     * Whether to allow password access to system settings
     *
     * @param enable enable/disable the password
     */
    public static void setSettingsPasswdAllowed(Context context, boolean enable) {
        try {
            Objects.requireNonNull(manager(context)).setSettingsPasswdAllowed(enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSettingsPasswdAllowed", ignore);
        }
    }

    /**
     * @param componentName The name of the application component.
     * @return true if starting the activity is disabled.
     */
    public static boolean isDisableStartActivity(Context context, ComponentName componentName) {
        try {
            return Objects.requireNonNull(manager(context)).isDisableStartActivity(componentName);
        } catch (Throwable ignore) {
            Log.e(TAG, "isDisableStartActivity", ignore);
        }

        // False on failure, so an unreachable service reports the activity as not disabled.
        return false;
    }

    /**
     * Disable starting the activity.
     *
     * @param componentName The name of the application component to disable.
     */
    public static void addDisableStartActivity(Context context, ComponentName componentName) {
        try {
            Objects.requireNonNull(manager(context)).addDisableStartActivity(componentName);
        } catch (Throwable ignore) {
            Log.e(TAG, "addDisableStartActivity", ignore);
        }
    }

    /**
     * Enable starting the activity again.
     *
     * @param componentName The name of the application component to enable.
     */
    public static void removeDisableStartActivity(Context context, ComponentName componentName) {
        try {
            Objects.requireNonNull(manager(context)).removeDisableStartActivity(componentName);
        } catch (Throwable ignore) {
            Log.e(TAG, "removeDisableStartActivity", ignore);
        }
    }

    /**
     * Set the activity to be always displayed at the top of the screen.
     *
     * @param componentName The component name of the activity to be forced to display the top.
     * @param names         List of activities allowed to display
     * @param interval      automatic display interval.
     * @param cancelPasswd  password that cancels the forced top activity.
     * @param mSecTimeout   timeout in milliseconds.
     */
    public static void setForceTopActivity(Context context,
                                           ComponentName componentName, List<String> names,
                                           int interval, String cancelPasswd, int mSecTimeout) {
        try {
            Objects.requireNonNull(manager(context)).setForceTopActivity(componentName, names, interval, cancelPasswd, mSecTimeout);
        } catch (Throwable ignore) {
            Log.e(TAG, "setForceTopActivity", ignore);
        }
    }

    /**
     * Open / close the must display function of the designated activity.
     *
     * @param enable Whether to open.
     */
    public static void openForceTopActivity(Context context, boolean enable) {
        try {
            Objects.requireNonNull(manager(context)).openForceTopActivity(enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "openForceTopActivity", ignore);
        }
    }

    /**
     * screen capture.
     *
     * @return the Bitmap image to save.
     */
    public static Bitmap capScreen(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).capScreen();
        } catch (Throwable ignore) {
            Log.e(TAG, "capScreen", ignore);
        }

        // Null on failure; check before using the Bitmap.
        return null;
    }

    /**
     * screen capture.
     *
     * @param displayId Specify screen.
     * @return the Bitmap image to save.
     */
    public static Bitmap capScreen(Context context, int displayId) {
        try {
            return Objects.requireNonNull(manager(context)).capScreen(displayId);
        } catch (Throwable ignore) {
            Log.e(TAG, "capScreen", ignore);
        }

        // Null on failure for this display too; check before using the Bitmap.
        return null;
    }

    /**
     * @return a list of hidden apps.
     */
    public static List<String> getLauncher3HideApps(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getLauncher3HideApps();
        } catch (Throwable ignore) {
            Log.e(TAG, "getLauncher3HideApps", ignore);
        }

        // A new, empty list on failure, so callers need no null check. Changes to this list affect
        // nothing on the device.
        return new ArrayList<>();
    }

    /**
     * @param apks a list of apps to hide.
     */
    public static void setLauncher3HideApps(Context context, List<String> apks) {
        try {
            Objects.requireNonNull(manager(context)).setLauncher3HideApps(apks);
        } catch (Throwable ignore) {
            Log.e(TAG, "setLauncher3HideApps", ignore);
        }
    }

    /**
     * Set the list of packages the user cannot remove.
     *
     * @param apks list of package names
     */
    public static void setDisableUserRemovableApps(Context context, List<String> apks) {
        try {
            Objects.requireNonNull(manager(context)).setDisableUserRemovableApps(apks);
        } catch (Throwable ignore) {
            Log.e(TAG, "setDisableUserRemovableApps", ignore);
        }
    }

    /**
     * @return the list of packages the user cannot remove.
     */
    public static List<String> getDisableUserRemovableApps(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getDisableUserRemovableApps();
        } catch (Throwable ignore) {
            Log.e(TAG, "getDisableUserRemovableApps", ignore);
        }

        // A new, empty list on failure, so callers need no null check. Changes to this list affect
        // nothing on the device.
        return new ArrayList<>();
    }

    /**
     * @param componentName the Launcher to set as default.
     */
    public static void setDefaultLauncher(Context context, ComponentName componentName) {
        try {
            Objects.requireNonNull(manager(context)).setDefaultLauncher(componentName);
        } catch (Throwable ignore) {
            Log.e(TAG, "setDefaultLauncher", ignore);
        }
    }

    /**
     * packageInstaller
     *
     * @param apkPath the absolute path of apk.
     */
    public static boolean installPackage(Context context, String apkPath, boolean boot) {
        try {
            return Objects.requireNonNull(manager(context)).installPackage(apkPath, boot);
        } catch (Throwable ignore) {
            Log.e(TAG, "installPackage", ignore);
        }

        // False covers both a failed install and an unreachable service.
        return false;
    }

    /**
     * packageUnInstaller
     *
     * @param pkgName the package name of the application to uninstall.
     */
    public static boolean uninstallPackage(Context context, String pkgName) {
        try {
            return Objects.requireNonNull(manager(context)).uninstallPackage(pkgName);
        } catch (Throwable ignore) {
            Log.e(TAG, "uninstallPackage", ignore);
        }

        // False covers both a failed uninstall and an unreachable service.
        return false;
    }

    /**
     * Clear application data
     *
     * @param pkgName the package name of the application to clear.
     */
    public static boolean clearPackageData(Context context, String pkgName) {
        try {
            return Objects.requireNonNull(manager(context)).clearPackageData(pkgName);
        } catch (Throwable ignore) {
            Log.e(TAG, "clearPackageData", ignore);
        }

        return false;
    }

    /**
     * Clear application cache
     *
     * @param pkgName the package name of the application to clear.
     */
    public static boolean clearPackageCache(Context context, String pkgName) {
        try {
            return Objects.requireNonNull(manager(context)).clearPackageCache(pkgName);
        } catch (Throwable ignore) {
            Log.e(TAG, "clearPackageCache", ignore);
        }

        return false;
    }

    /**
     * Forcibly stop the application
     *
     * @param pkgName the package name of the application to stop.
     */
    public static void forceStopPackage(Context context, String pkgName) {
        try {
            Objects.requireNonNull(manager(context)).forceStopPackage(pkgName);
        } catch (Throwable ignore) {
            Log.e(TAG, "forceStopPackage", ignore);
        }
    }

    /**
     * Specify the application to start automatically.
     *
     * @param componentName 启动包名
     */
    public static void setAutoBootPackage(Context context, ComponentName componentName) {
        try {
            Objects.requireNonNull(manager(context)).setAutoBootPackage(componentName);
        } catch (Throwable ignore) {
            Log.e(TAG, "setAutoBootPackage", ignore);
        }
    }

    /**
     * Specify the application to start automatically.
     *
     * @param componentName 启动包名
     * @param delayedMillis 延时启动
     */
    public static void setAutoBootPackage(Context context, ComponentName componentName, long delayedMillis) {
        try {
            Objects.requireNonNull(manager(context)).setAutoBootPackage(componentName, delayedMillis);
        } catch (Throwable ignore) {
            Log.e(TAG, "setAutoBootPackage", ignore);
        }
    }

    public static ComponentName getAutoBootPackage(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getAutoBootPackage();
        } catch (Throwable ignore) {
            Log.e(TAG, "getAutoBootPackage", ignore);
        }

        // Null on failure; check before use.
        return null;
    }

    /**
     * @return 延时启动
     */
    public static long getAutoBootPackageDelayMs(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getAutoBootPackageDelayMs();
        } catch (Throwable ignore) {
            Log.e(TAG, "getAutoBootPackageDelayMs", ignore);
        }

        // 0 on failure, the same as a configured zero delay.
        return 0L;
    }

    /**
     * End call
     *
     * @return true if call was ended
     */
    public static boolean endCall(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).endCall();
        } catch (Throwable ignore) {
            Log.e(TAG, "endCall", ignore);
        }

        return false;
    }

    /**
     * Answer incoming call
     */
    public static void answerRingingCall(Context context) {
        try {
            Objects.requireNonNull(manager(context)).answerRingingCall();
        } catch (Throwable ignore) {
            Log.e(TAG, "answerRingingCall", ignore);
        }
    }

    /**
     * @return headphone put down can end call
     */
    public static boolean isHeadphonePutDownEndCall(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isHeadphonePutDownEndCall();
        } catch (Throwable ignore) {
            Log.e(TAG, "isHeadphonePutDownEndCall", ignore);
        }

        return false;
    }

    /**
     * @param endCall headphone put down can end call
     */
    public static void setHeadphonePutDownEndCall(Context context, boolean endCall) {
        try {
            Objects.requireNonNull(manager(context)).setHeadphonePutDownEndCall(endCall);
        } catch (Throwable ignore) {
            Log.e(TAG, "setHeadphonePutDownEndCall", ignore);
        }
    }

    /**
     * @return headphone put down route call to speaker
     */
    public static boolean isHeadphonePutDownRouteSpeaker(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isHeadphonePutDownRouteSpeaker();
        } catch (Throwable ignore) {
            Log.e(TAG, "isHeadphonePutDownRouteSpeaker", ignore);
        }

        return false;
    }

    /**
     * @param routeSpeaker headphone put down route call to speaker
     */
    public static void setHeadphonePutDownRouteSpeaker(Context context, boolean routeSpeaker) {
        try {
            Objects.requireNonNull(manager(context)).setHeadphonePutDownRouteSpeaker(routeSpeaker);
        } catch (Throwable ignore) {
            Log.e(TAG, "setHeadphonePutDownRouteSpeaker", ignore);
        }
    }

    /**
     * @return true if headphone is put down, false if headphone is put up
     */
    public static boolean isHeadphonePutDown(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isHeadphonePutDown();
        } catch (Throwable ignore) {
            Log.e(TAG, "isHeadphonePutDown", ignore);
        }

        // Failure reports the headphone as put down.
        return true;
    }

    /**
     * @return true if all incoming calls are rejected
     */
    public static boolean isDisableAllComingCall(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isDisableAllComingCall();
        } catch (Throwable ignore) {
            Log.e(TAG, "isDisableAllComingCall", ignore);
        }

        return false;
    }

    /**
     * Reject all incoming calls
     *
     * @param disable Reject all incoming calls
     */
    public static void setDisableAllComingCall(Context context, boolean disable) {
        try {
            Objects.requireNonNull(manager(context)).setDisableAllComingCall(disable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setDisableAllComingCall", ignore);
        }
    }

    /**
     * @param open Show call interface buttons
     */
    public static void setCallButtonsShow(Context context, boolean open) {
        try {
            Objects.requireNonNull(manager(context)).setCallButtonsShow(open);
        } catch (Throwable ignore) {
            Log.e(TAG, "setCallButtonsShow", ignore);
        }
    }

    /**
     * @return whether call interface buttons are shown
     */
    public static boolean isCallButtonsShow(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isCallButtonsShow();
        } catch (Throwable ignore) {
            Log.e(TAG, "isCallButtonsShow", ignore);
        }

        // Failure reports the buttons as shown.
        return true;
    }

    /**
     * @param show show the end call button
     */
    public static void setEndCallButtonShow(Context context, boolean show) {
        try {
            Objects.requireNonNull(manager(context)).setEndCallButtonShow(show);
        } catch (Throwable ignore) {
            Log.e(TAG, "setEndCallButtonShow", ignore);
        }
    }

    /**
     * @return whether to show the end call button.
     */
    public static boolean isEndCallButtonShow(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isEndCallButtonShow();
        } catch (Throwable ignore) {
            Log.e(TAG, "isEndCallButtonShow", ignore);
        }

        // Failure reports the end call button as shown.
        return true;
    }

    /**
     * Get Hidden Number Start
     */
    public static int getHideCallNumberStart(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getHideCallNumberStart();
        } catch (Throwable ignore) {
            Log.e(TAG, "getHideCallNumberStart", ignore);
        }

        return 0;
    }

    /**
     * Get Hidden Length
     */
    public static int getHideCallNumberLen(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getHideCallNumberLen();
        } catch (Throwable ignore) {
            Log.e(TAG, "getHideCallNumberLen", ignore);
        }

        return 0;
    }

    /**
     * set hide call number start and len.
     */
    public static void setHideCallNumber(Context context, int start, int len) {
        try {
            Objects.requireNonNull(manager(context)).setHideCallNumber(start, len);
        } catch (Throwable ignore) {
            Log.e(TAG, "setHideCallNumber", ignore);
        }
    }


    /**
     * set hide call number
     */
    public static void setHideCallNumber(Context context, boolean hide) {
        try {
            Objects.requireNonNull(manager(context)).setHideCallNumber(hide);
        } catch (Throwable ignore) {
            Log.e(TAG, "setHideCallNumber", ignore);
        }
    }

    /**
     * Whether to hide call number
     */
    public static boolean isHideCallNumber(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isHideCallNumber();
        } catch (Throwable ignore) {
            Log.e(TAG, "isHideCallNumber", ignore);
        }

        return false;
    }

    /**
     * Calling time limit.
     *
     * @param min Unit: minutes. When 0, cancel the restriction
     */
    @Deprecated
    public static void setCallTimeLimit(Context context, int min) {
        try {
            // The unit is minutes, while setCallTimeLimitSecond takes seconds. For example, 2 here
            // matches 120 there, and 0 cancels the limit in both.
            Objects.requireNonNull(manager(context)).setCallTimeLimit(min);
        } catch (Throwable ignore) {
            Log.e(TAG, "setCallTimeLimit", ignore);
        }
    }

    /**
     * @return Call the time limit. Unit: minutes
     */
    @Deprecated
    public static int getCallTimeLimit(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getCallTimeLimit();
        } catch (Throwable ignore) {
            Log.e(TAG, "getCallTimeLimit", ignore);
        }

        // 0 on failure, the same value that means no limit.
        return 0;
    }

    /**
     * Calling time limit.
     *
     * @param sec Unit: seconds. When 0, cancel the restriction
     */
    public static void setCallTimeLimitSecond(Context context, int sec) {
        try {
            Objects.requireNonNull(manager(context)).setCallTimeLimitSecond(sec);
        } catch (Throwable ignore) {
            Log.e(TAG, "setCallTimeLimitSecond", ignore);
        }
    }

    /**
     * @return Call the time limit. Unit: seconds
     */
    public static int getCallTimeLimitSecond(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getCallTimeLimitSecond();
        } catch (Throwable ignore) {
            Log.e(TAG, "getCallTimeLimitSecond", ignore);
        }

        // 0 on failure, the same value that means no limit.
        return 0;
    }

    /**
     * Dial the phone number
     *
     * @param number the phone number to dial.
     * @param isVideo whether call is video.
     */
    public static void callPhoneNumber(Context context, String number, boolean isVideo) {
        try {
            Objects.requireNonNull(manager(context)).callPhoneNumber(number, isVideo);
        } catch (Throwable ignore) {
            Log.e(TAG, "callPhoneNumber", ignore);
        }
    }

    /**
     * Dial the phone number
     *
     * @param number the phone number to dial.
     * @param isVideo whether call is video.
     */
    public static void callPhoneNumber(Context context, String number, boolean isVideo, int slotId) {
        try {
            Objects.requireNonNull(manager(context)).callPhoneNumber(number, isVideo, slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "callPhoneNumber", ignore);
        }
    }

    /**
     * Enable video incoming calls
     *
     * @param enable Open/Close.
     */
    public static void setUpgradeVideoIncoming(Context context, boolean enable) {
        try {
            Objects.requireNonNull(manager(context)).setUpgradeVideoIncoming(enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setUpgradeVideoIncoming", ignore);
        }
    }

    /**
     * Whether to open video coming calls
     *
     * @return true if open.
     */
    public static boolean isUpgradeVideoIncoming(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isUpgradeVideoIncoming();
        } catch (Throwable ignore) {
            Log.e(TAG, "isUpgradeVideoIncoming", ignore);
        }

        // Failure reports video incoming calls as open.
        return true;
    }

    /**
     * Specify the line to dial
     *
     * @param line that you want to dial.
     */
    public static void setSimOperatorAvailable(Context context, int line) {
        try {
            Objects.requireNonNull(manager(context)).setSimOperatorAvailable(line);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSimOperatorAvailable", ignore);
        }
    }

    /**
     * Get the line to dial
     */
    public static int getSimOperatorAvailable(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getSimOperatorAvailable();
        } catch (Throwable ignore) {
            Log.e(TAG, "getSimOperatorAvailable", ignore);
        }

        // Failure gives 0 here, while the per-slot overload gives -1. A caller switching between
        // the two must check for a different marker.
        return 0;
    }

    /**
     * Set the line to dial for a sim card slot
     *
     * @param slotId slot id that you want to dial.
     * @param line   the line to dial.
     */
    public static void setSimOperatorAvailable(Context context, int slotId, int line) {
        try {
            Objects.requireNonNull(manager(context)).setSimOperatorAvailable(slotId, line);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSimOperatorAvailable", ignore);
        }
    }

    /**
     * Get the line to dial for a sim card slot
     */
    public static int getSimOperatorAvailable(Context context, int slotId) {
        try {
            return Objects.requireNonNull(manager(context)).getSimOperatorAvailable(slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "getSimOperatorAvailable", ignore);
        }

        // -1 on failure, unlike the 0 from the overload without a slot.
        return -1;
    }

    /**
     * Set the PIN used to unlock the SIM card automatically
     *
     * @param pin    PIN code to be unlocked.
     * @param enable is Enable/disable auto unlock
     * @return true if set success.
     */
    public static boolean setSimAutoUnlockPin(Context context, String pin, boolean enable) {
        try {
            // False covers both a rejected setting and an unreachable service.
            return Objects.requireNonNull(manager(context)).setSimAutoUnlockPin(pin, enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSimAutoUnlockPin", ignore);
        }

        return false;
    }

    /**
     * @return true if the setting auto unlock is enable.
     */
    public static boolean isSimAutoUnlockPin(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isSimAutoUnlockPin();
        } catch (Throwable ignore) {
            Log.e(TAG, "isSimAutoUnlockPin", ignore);
        }

        return false;
    }

    /**
     * Turn off automatic unlock PIN function
     */
    public static void cancelSimAutoUnlockPin(Context context) {
        try {
            Objects.requireNonNull(manager(context)).cancelSimAutoUnlockPin();
        } catch (Throwable ignore) {
            Log.e(TAG, "cancelSimAutoUnlockPin", ignore);
        }
    }

    /**
     * @return the PIN code used for automatic unlock.
     */
    public static String getSimAutoUnlockPin(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getSimAutoUnlockPin();
        } catch (Throwable ignore) {
            Log.e(TAG, "getSimAutoUnlockPin", ignore);
        }

        return "";
    }

    /**
     * @return whether the automatic lock function is enabled.
     */
    public static boolean isSimAutoLockPin(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isSimAutoLockPin();
        } catch (Throwable ignore) {
            Log.e(TAG, "isSimAutoLockPin", ignore);
        }

        return false;
    }

    /**
     * PIN code to be set into the lock card
     *
     * @param pin PIN code to be locked.
     * @return true if set success.
     */
    public static boolean setSimAutoLockOldPin(Context context, String pin) {
        try {
            // False covers both a rejected setting and an unreachable service.
            return Objects.requireNonNull(manager(context)).setSimAutoLockOldPin(pin);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSimAutoLockOldPin", ignore);
        }

        return false;
    }

    /**
     * @return Get the PIN code to be locked.
     */
    public static String getSimAutoLockOldPin(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getSimAutoLockOldPin();
        } catch (Throwable ignore) {
            Log.e(TAG, "getSimAutoLockOldPin", ignore);
        }

        return "";
    }

    /**
     * @return whether the PIN lock is enabled for the sim card slot.
     */
    public static boolean isSimLockPinEnabled(Context context, int slotId) {
        try {
            return Objects.requireNonNull(manager(context)).isSimLockPinEnabled(slotId);
        } catch (Throwable ignore) {
            Log.e(TAG, "isSimLockPinEnabled", ignore);
        }

        return false;
    }

    /**
     * Turn on the requirement for PIN when using an ICC card.
     *
     * @param slotId sim card slot id
     * @param enable true to enable requirement for PIN when using an ICC card, false to disable.
     * @param pwd    the password for your ICC card.
     * @return state of enable or disable result.
     */
    public static int setIccLockEnabled(Context context, int slotId, boolean enable, String pwd) {
        try {
            return Objects.requireNonNull(manager(context)).setIccLockEnabled(slotId, enable, pwd);
        } catch (Throwable ignore) {
            Log.e(TAG, "setIccLockEnabled", ignore);
        }

        // 0 on failure, and the service result is returned as is. A caller cannot tell an
        // unreachable service from a service that answered 0.
        return 0;
    }

    /**
     * Set new password for ICC lock
     *
     * @param slotId      sim card slot id
     * @param oldPassword the old password for your ICC card.
     * @param newPassword the newPassword for your ICC card.
     * @return state of change password result.
     */
    public static int changeIccLockPassword(Context context, int slotId, String oldPassword, String newPassword) {
        try {
            return Objects.requireNonNull(manager(context)).changeIccLockPassword(slotId, oldPassword, newPassword);
        } catch (Throwable ignore) {
            Log.e(TAG, "changeIccLockPassword", ignore);
        }

        // 0 on failure, and the service result is returned as is. A caller cannot tell an
        // unreachable service from a service that answered 0.
        return 0;
    }

    /**
     * Set the default SIM card slot to call out
     *
     * @param defaultSlot slot id.
     */
    public static void setDefaultCallSimSlot(Context context, int defaultSlot) {
        try {
            Objects.requireNonNull(manager(context)).setDefaultCallSimSlot(defaultSlot);
        } catch (Throwable ignore) {
            Log.e(TAG, "setDefaultCallSimSlot", ignore);
        }
    }

    /**
     * Get the default SIM card slot to call out
     *
     * @return the corresponding slot ID.
     */
    public static int getDefaultCallSimSlot(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getDefaultCallSimSlot();
        } catch (Throwable ignore) {
            Log.e(TAG, "getDefaultCallSimSlot", ignore);
        }

        // -1 on failure, so it cannot be mistaken for slot 0.
        return -1;
    }

    /**
     * Set SIM card slot to enable data dailing
     *
     * @param slot slot id.
     */
    public static void setDefaultDataSimSlot(Context context, int slot) {
        try {
            Objects.requireNonNull(manager(context)).setDefaultDataSimSlot(slot);
        } catch (Throwable ignore) {
            Log.e(TAG, "setDefaultDataSimSlot", ignore);
        }
    }

    /**
     * Get the data dailing SIM card slot
     *
     * @return the corresponding slot ID.
     */
    public static int getDefaultDataSimSlot(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getDefaultDataSimSlot();
        } catch (Throwable ignore) {
            Log.e(TAG, "getDefaultDataSimSlot", ignore);
        }

        // -1 on failure, so it cannot be mistaken for slot 0.
        return -1;
    }

    /**
     * Start capturing logs.
     *
     * @param saveCount the save count.
     * @param fileCount the max file count.
     * @return true if start success.
     */
    public static boolean startLogger(Context context, int saveCount, int fileCount) {
        try {
            return Objects.requireNonNull(manager(context)).startLogger(saveCount, fileCount);
        } catch (Throwable ignore) {
            Log.e(TAG, "startLogger", ignore);
        }

        return false;
    }

    /**
     * Stop capturing logs.
     */
    public static void stopLogger(Context context) {
        try {
            Objects.requireNonNull(manager(context)).stopLogger();
        } catch (Throwable ignore) {
            Log.e(TAG, "stopLogger", ignore);
        }
    }

    /**
     * @return Whether logs are being captured.
     */
    public static boolean isLogger(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isLogger();
        } catch (Throwable ignore) {
            Log.e(TAG, "isLogger", ignore);
        }

        return false;
    }

    /**
     * Take a snapshot of the captured logs.
     */
    public static void capLogSnapshot(Context context) {
        try {
            Objects.requireNonNull(manager(context)).capLogSnapshot();
        } catch (Throwable ignore) {
            Log.e(TAG, "capLogSnapshot", ignore);
        }
    }

    /**
     * Set the power off time
     */
    public static void setScheduleOncePowerOff(Context context, Calendar calendar) {
        try {
            Objects.requireNonNull(manager(context)).setScheduleOncePowerOff(calendar);
        } catch (Throwable ignore) {
            Log.e(TAG, "setScheduleOncePowerOff", ignore);
        }
    }

    /**
     * Get the next power off time
     */
    public static Calendar getNextScheduleOncePowerOff(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getNextScheduleOncePowerOff();
        } catch (Throwable ignore) {
            Log.e(TAG, "getNextScheduleOncePowerOff", ignore);
        }

        // Null on failure; check before reading the Calendar.
        return null;
    }

    /**
     * Set the boot time
     */
    public static void setScheduleOncePowerOn(Context context, Calendar calendar) {
        try {
            Objects.requireNonNull(manager(context)).setScheduleOncePowerOn(calendar);
        } catch (Throwable ignore) {
            Log.e(TAG, "setScheduleOncePowerOn", ignore);
        }
    }

    /**
     * Get the next boot time
     */
    public static Calendar getNextScheduleOncePowerOn(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getNextScheduleOncePowerOn();
        } catch (Throwable ignore) {
            Log.e(TAG, "getNextScheduleOncePowerOn", ignore);
        }

        // Null on failure; check before reading the Calendar.
        return null;
    }

    /**
     * Set power off and boot time
     */
    public static void setScheduleOncePower(Context context, Calendar offTime, Calendar onTime) {
        try {
            Objects.requireNonNull(manager(context)).setScheduleOncePower(offTime, onTime);
        } catch (Throwable ignore) {
            Log.e(TAG, "setScheduleOncePower", ignore);
        }
    }

    /**
     * Set the restart time
     */
    public static void setScheduleOnceReboot(Context context, Calendar calendar) {
        try {
            Objects.requireNonNull(manager(context)).setScheduleOnceReboot(calendar);
        } catch (Throwable ignore) {
            Log.e(TAG, "setScheduleOnceReboot", ignore);
        }
    }

    /**
     * Get the next restart time
     */
    public static Calendar getNextScheduleOnceReboot(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getNextScheduleOnceReboot();
        } catch (Throwable ignore) {
            Log.e(TAG, "getNextScheduleOnceReboot", ignore);
        }

        // Null on failure; check before reading the Calendar.
        return null;
    }

    /**
     * Set the power off time
     */
    public static void setSchedulePowerOff(Context context, int hour, int minute, int dayMask) {
        try {
            Objects.requireNonNull(manager(context)).setSchedulePowerOff(hour, minute, dayMask);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSchedulePowerOff", ignore);
        }
    }

    /**
     * Get the next power off time
     */
    public static Calendar getNextSchedulePowerOff(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getNextSchedulePowerOff();
        } catch (Throwable ignore) {
            Log.e(TAG, "getNextSchedulePowerOff", ignore);
        }

        // Null on failure; check before reading the Calendar.
        return null;
    }

    /**
     * Get the power off day mask
     */
    public static int getSchedulePowerOffDayMask(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getSchedulePowerOffDayMask();
        } catch (Throwable ignore) {
            Log.e(TAG, "getSchedulePowerOffDayMask", ignore);
        }

        // 0 on failure, the same as an empty mask.
        return 0;
    }

    /**
     * Set the boot time
     */
    public static void setSchedulePowerOn(Context context, int hour, int minute, int dayMask) {
        try {
            Objects.requireNonNull(manager(context)).setSchedulePowerOn(hour, minute, dayMask);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSchedulePowerOn", ignore);
        }
    }

    /**
     * get the next booting time
     */
    public static Calendar getNextSchedulePowerOn(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getNextSchedulePowerOn();
        } catch (Throwable ignore) {
            Log.e(TAG, "getNextSchedulePowerOn", ignore);
        }

        // Null on failure; check before reading the Calendar.
        return null;
    }

    /**
     * get the booting day mask
     */
    public static int getSchedulePowerOnDayMask(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getSchedulePowerOnDayMask();
        } catch (Throwable ignore) {
            Log.e(TAG, "getSchedulePowerOnDayMask", ignore);
        }

        // 0 on failure, the same as an empty mask.
        return 0;
    }

    /**
     * Set power off and boot time
     */
    public static void setSchedulePower(Context context, int offHour, int offMinute, int onHour, int onMinute, int dayMask) {
        try {
            Objects.requireNonNull(manager(context)).setSchedulePower(offHour, offMinute, onHour, onMinute, dayMask);
        } catch (Throwable ignore) {
            Log.e(TAG, "setSchedulePower", ignore);
        }
    }

    /**
     * Set restart time
     */
    public static void setScheduleReboot(Context context, int hour, int minute, int dayMask) {
        try {
            Objects.requireNonNull(manager(context)).setScheduleReboot(hour, minute, dayMask);
        } catch (Throwable ignore) {
            Log.e(TAG, "setScheduleReboot", ignore);
        }
    }

    /**
     * Get the next restart time
     */
    public static Calendar getNextScheduleReboot(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getNextScheduleReboot();
        } catch (Throwable ignore) {
            Log.e(TAG, "getNextScheduleReboot", ignore);
        }

        // Null on failure; check before reading the Calendar.
        return null;
    }

    /**
     * Get restart day mask
     */
    public static int getScheduleRebootDayMask(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getScheduleRebootDayMask();
        } catch (Throwable ignore) {
            Log.e(TAG, "getScheduleRebootDayMask", ignore);
        }

        // 0 on failure, the same as an empty mask.
        return 0;
    }

    /**
     * Set the display density
     */
    public static void setDisplayDensity(Context context, int density) {
        try {
            Objects.requireNonNull(manager(context)).setDisplayDensity(density);
        } catch (Throwable ignore) {
            Log.e(TAG, "setDisplayDensity", ignore);
        }
    }

    /**
     * 设置显示密度
     */
    public static void setDisplayDensity(Context context, int displayId, int density) {
        try {
            Objects.requireNonNull(manager(context)).setDisplayDensity(displayId, density);
        } catch (Throwable ignore) {
            Log.e(TAG, "setDisplayDensity", ignore);
        }
    }

    /**
     * @return Display density
     */
    public static int getDisplayDensity(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getDisplayDensity();
        } catch (Throwable ignore) {
            Log.e(TAG, "getDisplayDensity", ignore);
        }

        // -1 on failure, kept apart from real densities, which are positive.
        return -1;
    }

    /**
     * @param displayId display id that you want to get.
     * @return Display density
     */
    public static int getDisplayDensity(Context context, int displayId) {
        try {
            return Objects.requireNonNull(manager(context)).getDisplayDensity(displayId);
        } catch (Throwable ignore) {
            Log.e(TAG, "getDisplayDensity", ignore);
        }

        // -1 on failure, kept apart from real densities, which are positive.
        return -1;
    }

    /**
     * @return Camera facing
     */
    public static int getCameraFacing(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getCameraFacing();
        } catch (Throwable ignore) {
            Log.e(TAG, "getCameraFacing", ignore);
        }

        // Failure returns 1 rather than a negative marker, so it cannot be told apart from a
        // service answer of 1.
        return 1;
    }

    /**
     * @param facing Camera facing
     */
    public static void setCameraFacing(Context context, int facing) {
        try {
            Objects.requireNonNull(manager(context)).setCameraFacing(facing);
        } catch (Throwable ignore) {
            Log.e(TAG, "setCameraFacing", ignore);
        }
    }

    /**
     * @return Camera orientation
     */
    public static int getCameraOrientation(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getCameraOrientation();
        } catch (Throwable ignore) {
            Log.e(TAG, "getCameraOrientation", ignore);
        }

        return 0;
    }


    /**
     * Set the Camera direction
     */
    public static void setCameraOrientation(Context context, int orientation) {
        try {
            Objects.requireNonNull(manager(context)).setCameraOrientation(orientation);
        } catch (Throwable ignore) {
            Log.e(TAG, "setCameraOrientation", ignore);
        }
    }

    /**
     * @return Camera Mirror
     */
    public static boolean getCameraMirror(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getCameraMirror();
        } catch (Throwable ignore) {
            Log.e(TAG, "getCameraMirror", ignore);
        }

        return false;
    }

    /**
     * Set the mirror flip of Camera
     *
     * @param isMirror Mirror flip Enable
     */
    public static void setCameraMirror(Context context, boolean isMirror) {
        try {
            Objects.requireNonNull(manager(context)).setCameraMirror(isMirror);
        } catch (Throwable ignore) {
            Log.e(TAG, "setCameraMirror", ignore);
        }
    }

    /**
     * @return Camera CAMERA_ID
     */
    public static int getCameraForceID(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getCameraForceID();
        } catch (Throwable ignore) {
            Log.e(TAG, "getCameraForceID", ignore);
        }

        // -1 on failure.
        return -1;
    }

    /**
     * Force the camera device to use
     *
     * @param cameraID the camera id.
     */
    public static void setCameraForceID(Context context, int cameraID) {
        try {
            Objects.requireNonNull(manager(context)).setCameraForceID(cameraID);
        } catch (Throwable ignore) {
            Log.e(TAG, "setCameraForceID", ignore);
        }
    }

    /**
     * Turn the screen on or off
     */
    public static void setScreenOn(Context context, boolean on) {
        try {
            Objects.requireNonNull(manager(context)).setScreenOn(on);
        } catch (Throwable ignore) {
            Log.e(TAG, "setScreenOn", ignore);
        }
    }

    /**
     * @param open Wake up the screen when the headphone is put up.
     */
    public static void setHeadphonePutUpScreenOn(Context context, boolean open) {
        try {
            Objects.requireNonNull(manager(context)).setHeadphonePutUpScreenOn(open);
        } catch (Throwable ignore) {
            Log.e(TAG, "setHeadphonePutUpScreenOn", ignore);
        }
    }

    /**
     * @return Whether to wake up the screen when the headphone is put up.
     */
    public static boolean isHeadphonePutUpScreenOn(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isHeadphonePutUpScreenOn();
        } catch (Throwable ignore) {
            Log.e(TAG, "isHeadphonePutUpScreenOn", ignore);
        }

        return false;
    }

    /**
     * Set the time for automatic screen close
     *
     * @param timeout Timeout
     */
    public static void setScreenOffTimeout(Context context, int timeout) {
        try {
            Objects.requireNonNull(manager(context)).setScreenOffTimeout(timeout);
        } catch (Throwable ignore) {
            Log.e(TAG, "setScreenOffTimeout", ignore);
        }
    }

    /**
     * @return The time for automatic screen closing
     */
    public static int getScreenOffTimeout(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getScreenOffTimeout();
        } catch (Throwable ignore) {
            Log.e(TAG, "getScreenOffTimeout", ignore);
        }

        // -1 on failure.
        return -1;
    }

    /**
     * Set the android device ID.
     */
    public static boolean setAndroidID(Context context, String id) {
        try {
            return Objects.requireNonNull(manager(context)).setAndroidID(id);
        } catch (Throwable ignore) {
            Log.e(TAG, "setAndroidID", ignore);
        }

        // False covers both a rejected id and an unreachable service.
        return false;
    }

    /**
     * @return Android Device ID.
     */
    public static String getAndroidID(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getAndroidID();
        } catch (Throwable ignore) {
            Log.e(TAG, "getAndroidID", ignore);
        }

        return "";
    }

    /**
     * @param ntp Set the ntp service address.
     */
    public static void setNtpServer(Context context, String ntp) {
        try {
            Objects.requireNonNull(manager(context)).setNtpServer(ntp);
        } catch (Throwable ignore) {
            Log.e(TAG, "setNtpServer", ignore);
        }
    }

    /**
     * @return the ntp service address.
     */
    public static String getNtpServer(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getNtpServer();
        } catch (Throwable ignore) {
            Log.e(TAG, "getNtpServer", ignore);
        }

        return "";
    }

    /**
     * @param timeOut the time out for auto sync time with NTP.
     */
    public static void setNtpTimeout(Context context, int timeOut) {
        try {
            Objects.requireNonNull(manager(context)).setNtpTimeout(timeOut);
        } catch (Throwable ignore) {
            Log.e(TAG, "setNtpTimeout", ignore);
        }
    }

    /**
     * @return the time out for auto sync time with NTP
     */
    public static int getNtpTimeout(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).getNtpTimeout();
        } catch (Throwable ignore) {
            Log.e(TAG, "getNtpTimeout", ignore);
        }

        // -1 on failure.
        return -1;
    }

    /**
     * Enable/disable the wired port.
     *
     * @param enable true to enable.
     */
    public static void setEthernetEnable(Context context, boolean enable) {
        try {
            Objects.requireNonNull(manager(context)).setEthernetEnable(enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setEthernetEnable", ignore);
        }
    }

    /**
     * @return the wired port whether is enable.
     */
    public static boolean isEthernetEnabled(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isEthernetEnabled();
        } catch (Throwable ignore) {
            Log.e(TAG, "isEthernetEnabled", ignore);
        }

        // Failure reports Ethernet as enabled.
        return true;
    }

    /**
     * Reset usb device.
     *
     * @param vid VID of Usb device.
     * @param pid PID of Usb device.
     * @return true if the device is successfully reset.
     */
    public static boolean resetUsb(Context context, int vid, int pid) {
        try {
            return Objects.requireNonNull(manager(context)).resetUsb(vid, pid);
        } catch (Throwable ignore) {
            Log.e(TAG, "resetUsb", ignore);
        }

        // False covers both a failed reset and an unreachable service.
        return false;
    }

    /**
     * reset the camera.
     */
    public static void resetCamera(Context context) {
        try {
            Objects.requireNonNull(manager(context)).resetCamera();
        } catch (Throwable ignore) {
            Log.e(TAG, "resetCamera", ignore);
        }
    }

    /**
     * Configure the static IP and network parameters.
     *
     * @param dhcp     the DHCP IP assginment using.
     * @param ip       the static ip address.
     * @param mask     the netmask.
     * @param gateway  the gateway.
     * @param dns1     the dns1.
     * @param dns2     the dns2.
     * @return true if the configuration is successfully set.
     */
    public static boolean setEthernetConfiguration(Context context, boolean dhcp, String ip, String mask, String gateway, String dns1, String dns2) {
        try {
            return Objects.requireNonNull(manager(context)).setEthernetConfiguration(dhcp, ip, mask, gateway, dns1, dns2);
        } catch (Throwable ignore) {
            Log.e(TAG, "setEthernetConfiguration", ignore);
        }

        // False covers both a rejected configuration and an unreachable service.
        return false;
    }

    /**
     * Configure the static IP and network parameters.
     *
     * @param ifcae    the network interface, e.g. eth0.
     * @param dhcp     the DHCP IP assginment using.
     * @param ip       the static ip address.
     * @param mask     the netmask.
     * @param gateway  the gateway.
     * @param dns1     the dns1.
     * @param dns2     the dns2.
     * @return true if the configuration is successfully set.
     */
    public static boolean setEthernetConfiguration(Context context, String ifcae, boolean dhcp, String ip, String mask, String gateway, String dns1, String dns2) {
        try {
            return Objects.requireNonNull(manager(context)).setEthernetConfiguration(ifcae, dhcp, ip, mask, gateway, dns1, dns2);
        } catch (Throwable ignore) {
            Log.e(TAG, "setEthernetConfiguration", ignore);
        }

        // False covers both a rejected configuration and an unreachable service.
        return false;
    }

    /**
     * Enable/disable whole screen touch.
     */
    public static void setTouchEnable(Context context, boolean enable) {
        try {
            Objects.requireNonNull(manager(context)).setTouchEnable(enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setTouchEnable", ignore);
        }
    }

    /**
     * @return Whether touch is enabled.
     */
    public static boolean isTouchEnabled(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isTouchEnabled();
        } catch (Throwable ignore) {
            Log.e(TAG, "isTouchEnabled", ignore);
        }

        // Failure reports touch as enabled.
        return true;
    }

    /**
     * Enable/disable the KEYCODE_POWER button function.
     */
    public static void setPowerPressEnable(Context context, boolean enable) {
        try {
            Objects.requireNonNull(manager(context)).setPowerPressEnable(enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setPowerPressEnable", ignore);
        }
    }

    /**
     * @return Whether the KEYCODE_POWER button is enabled.
     */
    public static boolean isPowerPressEnabled(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isPowerPressEnabled();
        } catch (Throwable ignore) {
            Log.e(TAG, "isPowerPressEnabled", ignore);
        }

        // Failure reports the power key as enabled.
        return true;
    }

    /**
     * Enable/disable the long press KEYCODE_POWER button function.
     */
    public static void setLongPowerPressEnable(Context context, boolean enable) {
        try {
            Objects.requireNonNull(manager(context)).setLongPowerPressEnable(enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setLongPowerPressEnable", ignore);
        }
    }

    /**
     * @return Whether the long press KEYCODE_POWER button function is enabled.
     */
    public static boolean isLongPowerPressEnabled(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isLongPowerPressEnabled();
        } catch (Throwable ignore) {
            Log.e(TAG, "isLongPowerPressEnabled", ignore);
        }

        // Failure reports the long press as enabled.
        return true;
    }

    /**
     * Enable/disable the double press KEYCODE_POWER function
     */
    public static void setDoublePowerPressEnable(Context context, boolean enable) {
        try {
            Objects.requireNonNull(manager(context)).setDoublePowerPressEnable(enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setDoublePowerPressEnable", ignore);
        }
    }

    /**
     * @return Whether the double press KEYCODE_POWER function is enabled
     */
    public static boolean isDoublePowerPressEnabled(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isDoublePowerPressEnabled();
        } catch (Throwable ignore) {
            Log.e(TAG, "isDoublePowerPressEnabled", ignore);
        }

        // Failure reports the double press as enabled.
        return true;
    }

    /**
     * Enable/disable the triple press KEYCODE_POWER function
     */
    public static void setTriplePowerPressEnable(Context context, boolean enable) {
        try {
            Objects.requireNonNull(manager(context)).setTriplePowerPressEnable(enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setTriplePowerPressEnable", ignore);
        }
    }

    /**
     * @return Whether the triple press KEYCODE_POWER function is enabled
     */
    public static boolean isTriplePowerPressEnabled(Context context) {
        try {
            return Objects.requireNonNull(manager(context)).isTriplePowerPressEnabled();
        } catch (Throwable ignore) {
            Log.e(TAG, "isTriplePowerPressEnabled", ignore);
        }

        // Failure reports the triple press as enabled.
        return true;
    }

    /**
     * Enable/disable NFC.
     */
    public static boolean setNfcEnable(Context context, boolean enable) {
        try {
            return Objects.requireNonNull(manager(context)).setNfcEnable(enable);
        } catch (Throwable ignore) {
            Log.e(TAG, "setNfcEnable", ignore);
        }

        // False covers both a failed switch and an unreachable service.
        return false;
    }

    /**
     * Manager API version
     */
    private static final class Version {
        /**
         * An immutable major.minor.patch triple for the Manager API. The fields are final and are
         * set only in the constructor.
         */
        public final int major;
        public final int minor;
        public final int patch;

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        /**
         * Reads the full version first. If it does not split into exactly three dot-separated
         * parts, the same string is used as a search key in the firmware name. Returns null when
         * no three-part version can be found. A part that is not numeric makes Integer.parseInt
         * throw NumberFormatException, and supportVersion turns that into false.
         */
        public static Version getVersionFromSystem(Context context) throws Throwable {
            String version = null;
            try {
                version = getVersionFull(context);
            } catch (Exception ignore) {
                // Fall back to the short version, looked up in the firmware version.
                version = getVersion(context);

                return getVersionFromFirmwareVersion(context, version);
            }

            // The getVersionFull wrapper returns an empty string when the call fails, so an empty
            // result falls back to the short version, as the catch above does. When that is empty
            // too, no version could be read: null is returned, so supportVersion reports false.
            if (TextUtils.isEmpty(version)) {
                version = getVersion(context);
                if (TextUtils.isEmpty(version)) {
                    return null;
                }
                return getVersionFromFirmwareVersion(context, version);
            }

            // split takes a regex, so the dot must be escaped. An unescaped "." matches every
            // character and leaves an empty array.
            String[] vs = version.split("\\.");
            if (vs.length == 3) {
                return new Version(
                        Integer.parseInt(vs[0]),
                        Integer.parseInt(vs[1]),
                        Integer.parseInt(vs[2]));
            }

            return getVersionFromFirmwareVersion(context, version);
        }

        /**
         * Finds baseVersion inside the firmware version name and reads major.minor.patch from that
         * point up to the first '-'. For example, with baseVersion "1.7" and a firmware name
         * "ABC_1.7.20-rc", the text from the match is "1.7.20-rc", cutting at '-' leaves "1.7.20",
         * and the result is Version(1, 7, 20).
         */
        public static Version getVersionFromFirmwareVersion(Context context, String baseVersion) {
            String fVersion = getFirmwareVersion(context);
            int index = fVersion.indexOf(baseVersion);
            // If the firmware name does not contain the key, support cannot be decided and null is
            // returned.
            if (index == -1) {
                return null;
            }

            // Dropping everything before the match keeps a leading prefix out of the number parse.
            fVersion = fVersion.substring(index);
            // Split by -
            fVersion = fVersion.split("-")[0];
            // If the part before '-' does not have exactly three dot-separated parts, null is
            // returned rather than a partial version. A part such as "20_x" makes parseInt throw,
            // and the caller's catch absorbs that.
            String[] vs = fVersion.split("\\.");
            if (vs.length == 3) {
                return new Version(Integer.parseInt(vs[0]), Integer.parseInt(vs[1]), Integer.parseInt(vs[2]));
            }

            return null;
        }

        /**
         * Compares this version with major.minor.patch from the most significant part down, and
         * the first part that differs decides. A higher minor therefore wins whatever the patches
         * are. With this = 1.7.20: (1, 6, 99) gives true, (1, 7, 21) gives false, (1, 7, 20) gives
         * true and (2, 0, 0) gives false.
         */
        public boolean support(int major, int minor, int patch) {
            if (this.major != major) {
                return this.major > major;
            }

            if (this.minor != minor) {
                return this.minor > minor;
            }

            // -1 means the patch is not compared
            if (patch == -1) {
                return true;
            }

            // An equal patch counts as supported, so the check means "at least", not "newer than".
            return this.patch >= patch;
        }

        @Override
        public String toString() {
            // Minor and patch are zero-padded to two digits, so Version(1, 7, 20) prints as
            // "1.07.20". parseInt reads "07" back as 7, but the text is not the same string the
            // service reported.
            return String.format("%d.%02d.%02d", major, minor, patch);
        }
    }
}
