package com.lorletra.propttsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that login (password hash, user key) and the update check rest on. */
public class UtilTest {
    @Test
    public void versionsCompareByNumberPartWithMissingPartsAsZero() {
        assertTrue(Util.compareVersions("4.0.1", "4.1.0") < 0);
        assertTrue(Util.compareVersions("4.10", "4.9") > 0);
        assertEquals(0, Util.compareVersions("4.1", "4.1.0"));
    }

    @Test
    public void hashesAreLowerCaseHexOfTheWholeDigest() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5("abc"));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", Util.sha512("abc"));
    }
}
