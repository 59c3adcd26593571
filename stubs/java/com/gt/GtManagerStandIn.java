// Stand-in for the vendor system service "gt_manager" (an IGTManager) that the terminal's firmware
// provides and that com.gt.Manager looks up. It serves only the members reached by the Manager
// wrappers the app calls (GPIO by name, LEDs, screen, system bars, device info, Ethernet, package
// install) and keeps the state it is given; any other IGTManager member throws
// UnsupportedOperationException. asService() gives the object to register as "gt_manager".
package com.gt;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

public final class GtManagerStandIn implements InvocationHandler {

    /** The Manager API level served: Manager.supportVersion asks for at least 1.7.20. */
    public static final String API_VERSION_FULL = "1.7.20";
    public static final String API_VERSION = "1.7";

    /** The relay that GtDoorController drives. */
    public static final String RELAY_1 = "relay-1";
    /** LEDs 0 (fill light), 1 (red) and 2 (green), as GtIndicatorLight uses them. */
    public static final int LED_COUNT = 3;

    /** An Ethernet configuration as given to setEthernetConfiguration. */
    public static final class EthernetConfig {
        public final boolean dhcp;
        public final String ip, netmask, gateway, dns1, dns2;

        EthernetConfig(boolean dhcp, String ip, String netmask, String gateway, String dns1, String dns2) {
            this.dhcp = dhcp;
            this.ip = ip;
            this.netmask = netmask;
            this.gateway = gateway;
            this.dns1 = dns1;
            this.dns2 = dns2;
        }
    }

    private final String serial;
    private final String model;
    private final String firmware;
    private final String ethMac;

    private final Map<String, Integer> gpios = new LinkedHashMap<>();
    private final int[] leds = new int[LED_COUNT];
    private boolean screenOn = true;
    private int screenBrightness = 255;
    private boolean statusBarShown = true;
    private boolean navBarShown = true;
    private boolean statusBarDrop = true;
    private boolean ethernetEnabled = true;
    private EthernetConfig ethernet = new EthernetConfig(true, null, null, null, null, null);
    private final List<String> installed = new ArrayList<>();

    public GtManagerStandIn(String serial, String model, String firmware, String ethMac) {
        this.serial = serial;
        this.model = model;
        this.firmware = firmware;
        this.ethMac = ethMac;
        gpios.put(RELAY_1, 0);
    }

    /** The IGTManager to register as the "gt_manager" system service. */
    public synchronized IGTManager asService() {
        if (service == null) {
            service = (IGTManager) Proxy.newProxyInstance(IGTManager.class.getClassLoader(),
                    new Class<?>[]{IGTManager.class}, this);
        }
        return service;
    }

    private IGTManager service;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return "GtManagerStandIn[" + serial + "]";
            }
        }
        Method own;
        try {
            own = Served.class.getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException("IGTManager." + method.getName() + " is not served by the stand-in");
        }
        try {
            return own.invoke(served, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private final Served served = new Served();

    /** The IGTManager members served, with IGTManager's signatures. */
    public final class Served {
        public int getGpioByName(String name) {
            synchronized (GtManagerStandIn.this) {
                Integer v = gpios.get(name);
                return v == null ? -1 : v;
            }
        }

        public void setGpioByName(String name, int val) {
            synchronized (GtManagerStandIn.this) {
                if (gpios.containsKey(name)) gpios.put(name, val == 0 ? 0 : 1);
            }
        }

        public void setLedBrightness(int index, int level) {
            synchronized (GtManagerStandIn.this) {
                if (index >= 0 && index < LED_COUNT) leds[index] = Math.max(0, Math.min(255, level));
            }
        }

        public void setScreenOn(boolean on) {
            synchronized (GtManagerStandIn.this) { screenOn = on; }
        }

        public int getScreenBrightness() {
            synchronized (GtManagerStandIn.this) { return screenBrightness; }
        }

        public void setScreenBrightness(int brightness) {
            synchronized (GtManagerStandIn.this) { screenBrightness = Math.max(0, Math.min(255, brightness)); }
        }

        public void setShowStatusBar(boolean show) {
            synchronized (GtManagerStandIn.this) { statusBarShown = show; }
        }

        public void setShowNavBar(boolean show) {
            synchronized (GtManagerStandIn.this) { navBarShown = show; }
        }

        public void setStatusBarDrop(boolean drop) {
            synchronized (GtManagerStandIn.this) { statusBarDrop = drop; }
        }

        public String getVersion() { return API_VERSION; }

        public String getVersionFull() { return API_VERSION_FULL; }

        public String getDeviceSN() { return serial; }

        public String getDeviceModel() { return model; }

        public String getFirmwareVersion() { return firmware; }

        public String getEthMac() { return ethMac; }

        public boolean isEthernetEnabled() {
            synchronized (GtManagerStandIn.this) { return ethernetEnabled; }
        }

        public void setEthernetEnable(boolean enable) {
            synchronized (GtManagerStandIn.this) { ethernetEnabled = enable; }
        }

        /** DHCP drops the static values; a static address needs a valid IPv4 address, mask and gateway. */
        public boolean setEthernetConfiguration(boolean dhcpClient, String ipAddr, String netMask,
                                                String gateWay, String dns1, String dns2) {
            EthernetConfig c;
            if (dhcpClient) {
                c = new EthernetConfig(true, null, null, null, null, null);
            } else {
                if (!isIpv4(ipAddr) || !isNetmask(netMask) || !isIpv4(gateWay)
                        || !optionalIpv4(dns1) || !optionalIpv4(dns2)) {
                    return false;
                }
                c = new EthernetConfig(false, ipAddr, netMask, gateWay, blankToNull(dns1), blankToNull(dns2));
            }
            synchronized (GtManagerStandIn.this) { ethernet = c; }
            return true;
        }

        /** Accepts an existing APK: a zip that holds AndroidManifest.xml. */
        public boolean installPackage(String packagePath, boolean replacing) {
            File f = packagePath == null ? null : new File(packagePath);
            if (f == null || !f.isFile()) return false;
            try (ZipFile zip = new ZipFile(f)) {
                if (zip.getEntry("AndroidManifest.xml") == null) return false;
            } catch (IOException e) {
                return false;
            }
            synchronized (GtManagerStandIn.this) { installed.add(f.getAbsolutePath()); }
            return true;
        }
    }

    // ---- State as the device holds it (read by the host and its tests) ----

    public synchronized int gpio(String name) { Integer v = gpios.get(name); return v == null ? -1 : v; }

    public synchronized int led(int index) { return leds[index]; }

    public synchronized boolean screenOn() { return screenOn; }

    public synchronized int screenBrightness() { return screenBrightness; }

    public synchronized boolean statusBarShown() { return statusBarShown; }

    public synchronized boolean navBarShown() { return navBarShown; }

    public synchronized boolean statusBarDrop() { return statusBarDrop; }

    public synchronized boolean ethernetEnabled() { return ethernetEnabled; }

    public synchronized EthernetConfig ethernet() { return ethernet; }

    public synchronized List<String> installedPackages() { return new ArrayList<>(installed); }

    private static boolean isIpv4(String s) {
        if (s == null) return false;
        String[] parts = s.trim().split("\\.", -1);
        if (parts.length != 4) return false;
        for (String p : parts) {
            if (p.isEmpty() || p.length() > 3 || !p.chars().allMatch(Character::isDigit)) return false;
            if (Integer.parseInt(p) > 255) return false;
        }
        return true;
    }

    /** A mask is ones followed by zeros, e.g. 255.255.255.0. */
    private static boolean isNetmask(String s) {
        if (!isIpv4(s)) return false;
        long bits = 0;
        for (String p : s.trim().split("\\.")) bits = (bits << 8) | Integer.parseInt(p);
        long inverted = ~bits & 0xFFFFFFFFL;
        return (inverted & (inverted + 1)) == 0;
    }

    private static boolean optionalIpv4(String s) {
        return s == null || s.trim().isEmpty() || isIpv4(s);
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
