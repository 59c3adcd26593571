/*
 * Keeps one vendor device object per run and gives it this machine's identity. gt() creates it on
 * first call from a serial and a MAC found on the host, and reset() drops it so the next gt()
 * builds a fresh one with clean state. Both methods lock the class, so concurrent callers share
 * one instance.
 */
package com.dravadex.terminal.host;

import android.os.Build;

import com.gt.GtManagerStandIn;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Locale;

/**
 * The Robolectric host's devices, in place for every test and for the launcher through the shadows
 * named in src/test/resources/robolectric.properties (nothing to call):
 * <ul>
 *   <li>{@link HostContextImpl}: every Context answers getSystemService("gt_manager") with one
 *       {@link GtManagerStandIn} per test (per run for the launcher), holding this machine's
 *       identity: serial from /etc/machine-id, MAC of its first network interface.</li>
 *   <li>{@link HostTextToSpeech}: the TTS engine answers onInit(SUCCESS) on the main looper.</li>
 *   <li>{@link HostMediaPlayer}: a player given a WAV (raw resource or file) gets its real duration.</li>
 *   <li>{@link HostYuvImage}: camera frames (NV21) compress to JPEG, for capture photos.</li>
 *   <li>{@link HostApplication}: -Dterminal.provision's files (a provisioned terminal's) are in the app's files before it starts.</li>
 *   <li>{@link HostStatFs}: storage figures are this machine's file system's.</li>
 * </ul>
 * {@link #gt()} gives the device state (relay, LEDs, screen, bars, Ethernet) for checks.
 */
public final class Host {
    /**
     * Shared by every caller in the JVM; null until the first gt() and again after reset().
     */
    private static GtManagerStandIn gt;

    private Host() {
    }

    /** The vendor device of this run, made on first use. */
    public static synchronized GtManagerStandIn gt() {
        if (gt == null) {
            String mac = machineMac();
            // The MAC is read first because the serial falls back to it.
            gt = new GtManagerStandIn(machineSerial(mac), Build.MODEL, Build.DISPLAY, mac);
        }
        return gt;
    }

    static synchronized void reset() {
        gt = null;
    }

    private static String machineSerial(String mac) {
        try {
            String id = new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.US_ASCII).trim();
            // Only the first 16 characters of the machine id are used, upper-cased. A missing or
            // shorter id, or any read error, falls back to the MAC's 12 hex digits without colons.
            if (id.length() >= 16) return id.substring(0, 16).toUpperCase(Locale.US);
        } catch (Exception ignored) {
        }
        return mac.replace(":", "");
    }

    private static String machineMac() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                // Interfaces are taken in enumeration order. Loopback ones and those without a
                // 6-byte hardware address are skipped, and the first remaining one supplies the
                // MAC.
                if (ni.isLoopback() || hw == null || hw.length != 6) continue;
                StringBuilder sb = new StringBuilder();
                // Each byte becomes two uppercase hex digits, joined by colons, with no colon
                // before the first.
                for (byte b : hw) sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "00:00:00:00:00:00";
    }
}
