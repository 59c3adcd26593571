/*
 * Registers this machine's disk figures for every path a StatFs is built or restat'ed with, so
 * storage checks see real totals.
 */
package com.dravadex.terminal.host;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The host's file systems: a StatFs of a path gives the figures of this machine's file system
 * that holds it (or its nearest existing parent, as Android's /data has no folder here).
 */
@Implements(StatFs.class)
public class HostStatFs extends ShadowStatFs {

    @Implementation
    @Override
    protected void restat(String path) {
        // Climbs to the nearest existing ancestor, at worst the root. Byte counts become counts of
        // BLOCK_SIZE blocks and are registered before super.restat reads them back.
        File f = new File(path).getAbsoluteFile();
        while (!f.exists() && f.getParentFile() != null) f = f.getParentFile();
        registerStats(path, (int) (f.getTotalSpace() / BLOCK_SIZE), (int) (f.getFreeSpace() / BLOCK_SIZE),
                (int) (f.getUsableSpace() / BLOCK_SIZE));
        super.restat(path);
    }
}
