/*
 * Makes every Context answer the vendor service lookup with the current host device. Its resetter
 * makes Robolectric forget that device between tests.
 */
package com.dravadex.terminal.host;

import com.gt.IGTManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/** Every Context of the host answers the vendor service "gt_manager" with {@link Host#gt()}. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        // Any other service name is answered by Robolectric's own ContextImpl shadow.
        if (IGTManager.GT_SERVICE.equals(name)) return Host.gt().asService();
        return super.getSystemService(name);
    }

    /** A new device for the next test. */
    @Resetter
    public static void resetHost() {
        Host.reset();
    }
}
