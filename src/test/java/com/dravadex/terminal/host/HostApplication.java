/*
 * Replaces Application.onCreate for the host. When the terminal.provision system property names a
 * folder, its whole tree is copied into the app's files directory, keeping relative paths and
 * replacing files already there. Files.walk visits a folder before its contents, so each directory
 * exists before files are copied into it.
 */
package com.dravadex.terminal.host;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The terminal's provisioning: before the application starts (its onCreate calls
 * Application.onCreate first), the files of the folder that -Dterminal.provision names, a
 * provisioned terminal's files such as arcsoft/ActiveFile.dat, are copied into the app's files.
 */
@Implements(Application.class)
public class HostApplication extends ShadowApplication {
    @RealObject
    private Application app;

    @Implementation
    protected void onCreate() {
        String provision = System.getProperty("terminal.provision", "");
        // An unset or empty property leaves the files directory untouched.
        if (provision.isEmpty()) return;
        Path from = new File(provision).toPath();
        Path to = app.getFilesDir().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            files.forEach(f -> {
                try {
                    // The root relativizes to an empty path and so resolves to the files directory
                    // itself; a file at sub/a.dat under the folder lands at files/sub/a.dat.
                    Path target = to.resolve(from.relativize(f).toString());
                    if (Files.isDirectory(f)) Files.createDirectories(target);
                    else Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // The forEach lambda cannot throw a checked exception, so a failed copy is
                    // rethrown unchecked and stops the application's start.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
