package com.dravadex.terminal.webadmin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdminPasswordHelperTest {

    @Test
    public void hashIsSaltedSelfDescribingAndVerifies() {
        String a = AdminPasswordHelper.hash("admin123");
        String b = AdminPasswordHelper.hash("admin123");
        assertNotEquals(a, b);
        assertTrue(AdminPasswordHelper.isHashFormat(a));
        assertTrue(AdminPasswordHelper.verify("admin123", a));
        assertFalse(AdminPasswordHelper.verify("admin124", a));
        assertFalse(AdminPasswordHelper.verify("admin123", a.substring(0, a.length() - 4) + "AAAA"));
    }

    @Test
    public void plainStoredValueVerifiesAndEmptyNever() {
        assertFalse(AdminPasswordHelper.isHashFormat("admin123"));
        assertTrue(AdminPasswordHelper.verify("admin123", "admin123"));
        assertFalse(AdminPasswordHelper.verify("admin12", "admin123"));
        assertFalse(AdminPasswordHelper.verify("", ""));
        assertFalse(AdminPasswordHelper.verify("x", ""));
    }
}
