package com.gt;

import android.content.ComponentName;
import android.graphics.Bitmap;

import java.util.Calendar;
import java.util.List;

/**
 * Contract for device-level control: GPIO, LEDs, screen, power schedules, packages, camera,
 * logging, time, SIM, network, calls and system UI. Fields declared here are implicitly public
 * static final.
 */
public interface IGTManager {
    public final static String GT_SERVICE = "gt_manager";//GT Manager Service name

    ///////////////////////////////////////////////////////////////////
    // GPIO interfaces
    ////////////////////////////////////////////////////////////////////
    // Get GPIO number by GPIO name
    int getGpioByName(String strGpioName);
    // Set GPIO value by GPIO name
    void setGpioByName(String strGpioName, int val);

    ///////////////////////////////////////////////////////////////////
    // LED interface
    ////////////////////////////////////////////////////////////////////
    int LED_WHITE = 0;
    /**
     * These values are passed as the index argument of setLedBrightness and getLedBrightness.
     */
    int LED_RED = 1;
    int LED_GREEN = 2;
    // Set the brightness of LED light
    // LED_WHITE: 0, LED_RED: 1, LED_GREEN: 2
    void setLedBrightness(int index, int level);

    // Get the brightness level of LED light
    int getLedBrightness(int index);

    ///////////////////////////////////////////////////////////////////
    // Screen Power control interface
    ////////////////////////////////////////////////////////////////////
    void setScreenOn(boolean on);

    int getScreenBrightness();

    void setScreenBrightness(int brightness);

    int getScreenOffTimeout();

    void setScreenOffTimeout(int timeout);

    ///////////////////////////////////////////////////////////////////
    // Power-On/Off interface
    ////////////////////////////////////////////////////////////////////
    void shutdown();

    /**
     * This overload adds a confirm flag, a reason text and a wait flag to shutdown().
     */
    void shutdown(boolean confirm, String reason, boolean wait);

    /**
     * reset device
     */
    void reboot();

    /**
     * reset device, reason describes why the device is reset
     * @param reason
     */
    void reboot(String reason);

    void setScheduleOncePowerOn(Calendar calendar);

    /**
     * weekDays is a day mask, which getSchedulePowerOnDayMask returns.
     */
    void setSchedulePowerOn(int hour, int minute, int weekDays);

    void setScheduleOncePowerOff(Calendar calendar);

    void setSchedulePowerOff(int hour, int minute, int weekDays);

    /**
     * Sets the repeating power-on and power-off times together, sharing one weekDays mask.
     */
    void setSchedulePower(int onHour, int onMinute, int offHour, int offMinute, int weekDays);

    /**
     * Set a scheduled reboot of the device
     * hour: the hour of day, in the range 0~23
     * minute: the minute of hour, in the range 0~59
     * weekDays: the weekdays when the timing task is executed
     */
    void setScheduleReboot(int hour, int minute, int weekDays);

    void setScheduleOnceReboot(Calendar calendar);

    /**
     * Sets a one-time power-on and a one-time power-off together.
     */
    void setScheduleOncePower(Calendar poweron, Calendar poweroff);

    /**
     * Get the time of the next power on
     */
    Calendar getNextSchedulePowerOn();
    /**
     * Repeating and one-time schedules have separate getters, for power on and likewise for power
     * off and reboot.
     */
    Calendar getNextScheduleOncePowerOn();

    /**
     * Get the time of the next power off
     */
    Calendar getNextSchedulePowerOff();
    Calendar getNextScheduleOncePowerOff();

    /**
     * Get the time of the next reboot
     */
    Calendar getNextScheduleOnceReboot();
    Calendar getNextScheduleReboot();

    /**
     * These return the weekDays masks given to the repeating schedule setters.
     */
    int getSchedulePowerOnDayMask();

    int getSchedulePowerOffDayMask();

    int getScheduleRebootDayMask();

    void setPowerPressEnable(boolean enable);

    boolean isPowerPressEnabled();

    /**
     * The parameter name is spelled as declared.
     */
    void setDoublePowerPressEnable(boolean enalbe);

    boolean isDoublePowerPressEnabled();

    void setTriplePowerPressEnable(boolean enable);

    boolean isTriplePowerPressEnabled();

    void setLongPowerPressEnable(boolean enable);

    boolean isLongPowerPressEnabled();

    ///////////////////////////////////////////////////////////////////
    // Touch screen control interface
    ////////////////////////////////////////////////////////////////////
    void setTouchEnable(boolean enable);

    boolean isTouchEnabled();

    long getAutoBootPackageDelayMs();

    ComponentName getAutoBootPackage();

    void setAutoBootPackage(ComponentName cn);

    /**
     * This overload adds a delay in milliseconds, which getAutoBootPackageDelayMs reads back.
     */
    void setAutoBootPackage(ComponentName cn, long ms);

    boolean installPackage(String packagePath, boolean replacing);

    boolean clearPackageData(String packageName);

    boolean clearPackageCache(String packageName);

    void forceStopPackage(String packageName);

    void setDefaultLauncher(ComponentName defaultHome);

    ///////////////////////////////////////////////////////////////////
    // Camera control
    ////////////////////////////////////////////////////////////////////
    void resetCamera();

    /**
     * The forced camera id, read back by getCameraForceID.
     */
    void setCameraForceID(int id);

    int getCameraForceID();

    void setCameraOrientation(int orientation);

    int getCameraOrientation();

    /**
     * A forced orientation, kept separate from setCameraOrientation.
     */
    void setCameraForceOrientation(int orientation);

    int getCameraForceOrientation();

    void setCameraFacing(int facing);

    int getCameraFacing();

    void setCameraMirror(boolean mirror);

    boolean getCameraMirror();

    /**
     * Resets the given USB port using the given delay. Returns whether the reset succeeded.
     */
    boolean resetUsb(int port, int delay);

    ///////////////////////////////////////////////////////////////////
    // Log
    ////////////////////////////////////////////////////////////////////
    void capLogSnapshot();
    boolean isLogger();
    /**
     * Starts the logger with the given sizemb and count. isLogger reports whether it is running,
     * and stopLogger ends it.
     */
    boolean startLogger(int sizemb, int count);
    void stopLogger();

    //Set the time of GT Terminal
    void setSystemTime(long time);

    /**
     * Calendar form of setSystemTime(long).
     */
    void setSystemTime(Calendar calendar);

    String getNtpServer();

    void setNtpServer(String server);

    int getNtpTimeout();

    void setNtpTimeout(int timeout);

    //get the ethernet MAC address
    String getEthMac();

    String getMac(String orgInfo);

    //get the WIFI MAC address
    String getWifiMac();

    //get the total SIM slot number
    int getSimSlotNum();

    //get the IMSI number of specified SIM slot, param slotNum means the indexed number of SIM Slot
    String getImsi(int slotNum);

    //get the ICCID number of specified SIM slot, param slotNum means the indexed number of SIM Slot
    String getIccId(int slotNum);

    //get the IMEI number of specified SIM slot, param slotNum means the indexed number of SIM Slot
    String getImei(int slotNum);

    //get the Phone number of specified SIM slot, param slotNum means the indexed number of SIM Slot
    String getPhoneNumber(int slotNum);

    /**
     * Per-slot operator setting. Values are the OPERATOR_ constants below.
     */
    int getSimOperatorAvailable(int slotNum);

    void setSimOperatorAvailable(int slotNum, int operator);

    /**
     * OPERATOR_DEFAULT is -1 and OPERATOR_ALL is 0. The named carriers use 1 to 4.
     */
    int OPERATOR_DEFAULT = -1;
    int OPERATOR_ALL = 0;
    int OPERATOR_CMCC = 1;//中国移动
    int OPERATOR_CUCC = 2;//中国联通
    int OPERATOR_CTCC = 3;//中国电信
    int OPERATOR_CBN = 4;//中国广电
    /**
     * These overloads take no slot index.
     */
    int getSimOperatorAvailable();

    void setSimOperatorAvailable(int operator);

    //get the signal level of the sim card.
    int getSignalLevel(int slotNum);

    /**
     * Signal strength in dBm and as an ASU level, alongside getSignalLevel.
     */
    int getSignalDbm(int slotNum);

    int getSignalAsuLevel(int slotNum);

    /**
     * 查询指定卡是否有插入
     */
    boolean hasSim(int slotNum);

    /**
     * The default SIM slot for calls, and below it the one for mobile data.
     */
    int getDefaultCallSimSlot();

    void setDefaultCallSimSlot(int slot);

    int getDefaultDataSimSlot();

    void setDefaultDataSimSlot(int slot);

    boolean isSimLockPinEnabled(int slotID);

    //开启或关闭sim卡锁
    int setIccLockEnabled(int slotID, boolean enable, String password);

    //修改锁卡密码
    int changeIccLockPassword(int slotID, String passwordOld, String passwordNew);

    /**
     * Stores a PIN for automatic unlocking. cancelSimAutoUnlockPin clears it, and
     * isSimAutoUnlockPin reports whether it is set.
     */
    boolean setSimAutoUnlockPin(String pin, boolean unlock);

    void cancelSimAutoUnlockPin();

    String getSimAutoUnlockPin();

    boolean isSimAutoUnlockPin();

    boolean isSimAutoLockPin();

    boolean setSimAutoLockOldPin(String oldPin);

    String getSimAutoLockOldPin();

    /**
     * 设置系统设置界面密码
     */
    void setSettingPasswd(String passwd);

    /**
     * 获取系统设置界面密码
     */
    String getSettingPasswd();

    /**
     * 系统设置界面密码 是否允许
     * @return true：允许将系统设置密码设置为空。false：不允许将系统设置密码设置为空。
     */
    boolean isSettingsPasswdAllowed();

    /**
     * Setter for isSettingsPasswdAllowed.
     */
    void setSettingsPasswdAllowed(boolean allow);

    //Return whether ethernet is enabled
    boolean isEthernetEnabled();

    //enable/disable ethernet
    void setEthernetEnable(boolean enable);

    //set ethernet IP
    boolean setEthernetConfiguration(boolean dhcpClient, String ipAddr, String netMask,
                                     String gateWay, String dns1, String dns2);

    //set ethernet IP of the given interface
    boolean setEthernetConfiguration(String ifaceName, boolean dhcpClient, String ipAddr, String netMask,
                                     String gateWay, String dns1, String dns2);

    //Return the Android ID
    String getAndroidID();

    //sets the Android ID
    boolean setAndroidID(String newAndroidID);


    //GT disable all of coming calls.
    boolean isDisableAllComingCall();

    void setDisableAllComingCall(boolean disable);

    /**
     * 状态栏是否可下拉
     */
    boolean isStatusBarDrop();

    void setStatusBarDrop(boolean drop);

    /**
     * 是否显示状态栏
     */
    boolean isShowStatusBar();

    void setShowStatusBar(boolean show);

    /**
     * 是否显示导航栏
     */
    boolean isShowNavBar();

    void setShowNavBar(boolean show);

    /**
     * 是否显示通话按钮
     */
    boolean isCallButtonsShow();

    void setCallButtonsShow(boolean show);

    boolean isEndCallButtonShow();

    void setEndCallButtonShow(boolean show);

    boolean setNfcEnable(boolean enable);

    /**
     * 强制打开Activity相关接口
     * @param opener: 当前打开的包名
     * @param topPkgs: 要确保显示指定包名的Activity
     * @param intervalms: 轮询间隔时间ms
     * @param reason: 可用于记录打开的原因
     * @param delayms: 延迟多久执行
     */
    void setForceTopActivity(ComponentName opener, List<String> topPkgs, int intervalms,
                             String reason, int delayms);

    /**
     * Turns on or off the forcing configured by setForceTopActivity.
     */
    void openForceTopActivity(boolean enable);

    boolean isDisableStartAction(String action);

    /**
     * Actions added here are reported by isDisableStartAction until they are removed.
     */
    void addDisableStartAction(String action);

    void removeDisableStartAction(String action);

    /**
     * 是否禁止启动指定Activity
     */
    boolean isDisableStartActivity(ComponentName checkComp);

    /**
     * Components added here are reported by isDisableStartActivity until they are removed.
     */
    void addDisableStartActivity(ComponentName cn);

    void removeDisableStartActivity(ComponentName cn);

    List<String> getDisableUserRemovableApps();

    /**
     * 禁止用户手动删除清理（下滑刷新或者右滑删除）通知栏应用
     * @param pkgs: 要禁止的包名列表
     */
    void setDisableUserRemovableApps(List<String> pkgs);

    List<String> getLauncher3HideApps();

    /**
     * @param pkgs: 要隐藏的app list
     */
    void setLauncher3HideApps(List<String> pkgs);

    boolean uninstallPackage(String packageName);

    int getDisplayDensity(int displayId);

    int getDisplayDensity();

    void setDisplayDensity(int dpi, int displayId);

    void setDisplayDensity(int dpi);

    void callPhoneNumber(String phoneNumbers, boolean endfirst);

    /**
     * This overload also takes the SIM slot to call from.
     */
    void callPhoneNumber(String phoneNumbers, boolean endfirst, int slot);

    boolean endCall();

    void answerRingingCall();

    boolean isHeadphonePutDown();

    boolean isHeadphonePutDownEndCall();

    void setHeadphonePutDownEndCall(boolean enable);

    boolean isHeadphonePutDownRouteSpeaker();

    void setHeadphonePutDownRouteSpeaker(boolean enable);

    boolean isHeadphonePutUpScreenOn();

    void setHeadphonePutUpScreenOn(boolean enable);

    //Return the version name
    String getVersion();

    String getVersionFull();

    //Return the alias name of current device model
    String getDeviceModelAlias();

    //Set a new alias name of current device model
    void setDeviceModelAlias(String alias);

    //Return the model of current device
    String getDeviceModel();

    //Return the SN of current device
    String getDeviceSN();

    //Return the firmware version of current device
    String getFirmwareVersion();

    /**
     * 截屏
     */
    Bitmap capScreen();

    Bitmap capScreen(int displayId);

    /**
     * Replaced by the Second variants below.
     */
    @Deprecated
    int getCallTimeLimit();

    @Deprecated
    void setCallTimeLimit(int timeLimit);

    void setCallTimeLimitSecond(int timeLimitSecond);

    int getCallTimeLimitSecond();

    /**
     * Hides len characters of the call number starting at start. The getters below read these
     * values back.
     */
    void setHideCallNumber(int start, int len);

    /**
     * Turns hiding on or off without changing start and len.
     */
    void setHideCallNumber(boolean hideFlag);

    boolean isHideCallNumber();

    int getHideCallNumberStart();

    int getHideCallNumberLen();

    boolean isUpgradeVideoIncoming();

    void setUpgradeVideoIncoming(boolean upgrade);
}
