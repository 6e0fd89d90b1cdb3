/*
 * Checks the GeoIP lookups against the small database files under stubs/geoip. Country, country
 * code, city and coordinate lookups share static readers, and an address missing from the data
 * gives null instead of an exception. The last test swaps the country reader for good, which
 * changes what later lookups in the same JVM return.
 */
package com.belnovik.io.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs on the stand-in database of stubs/geoip, which the build hands to the test JVM.
 */
public class GeoIpUtilTest {

    @Test
    public void resolvesFromTheDatabase() throws Exception {
        assertEquals("DE", GeoIpUtil.resolveCountryCode("203.0.113.1"));
        assertEquals("Germany", GeoIpUtil.resolveCountry("203.0.113.1"));
        assertEquals("Berlin", GeoIpUtil.resolveCity("203.0.113.1"));
        GeoIpUtil.Coordinates coordinates = GeoIpUtil.resolveCoordinates("203.0.113.8");
        assertEquals(60.3913, coordinates.latitude, 1e-6);
        assertEquals(5.3221, coordinates.longitude, 1e-6);
        // The accuracy is compared as an int, so any fractional part of the stored value is
        // dropped.
        assertEquals(5, (int) coordinates.accuracy);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main() prints to System.out, so the stream is captured and then restored in finally,
        // even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            GeoIpUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Coordinates are printed with six decimals, so 60.3913 appears as 60.391300.
        assertTrue(printed.toString().contains("Coordinates: lat: [60.391300], long: [5.322100]"));
    }

    @Test
    public void unknownAddressGivesNull() {
        assertNull(GeoIpUtil.resolveCountry("203.0.113.6"));
        assertNull(GeoIpUtil.resolveCity("203.0.113.6"));
        assertNull(GeoIpUtil.resolveCoordinates("203.0.113.6"));
    }

    @Test
    public void loadReaderSwapsOnlyAWorkingReader() {
        assertTrue(GeoIpUtil.loadReader(GeoIpUtil.COUNTRY, "stubs/geoip/City.mmdb"));
        // A file that cannot be loaded gives false and leaves the reader loaded at the line above
        // in place, which is why the next lookup still returns a result.
        assertFalse(GeoIpUtil.loadReader(GeoIpUtil.COUNTRY, "stubs/geoip/missing.mmdb"));
        assertEquals("France", GeoIpUtil.resolveCountry("203.0.113.2"));
        // Only the known reader names are accepted; any other name throws rather than returning
        // false.
        assertThrows(IllegalArgumentException.class, () -> GeoIpUtil.loadReader("asn", "stubs/geoip/City.mmdb"));
    }
}
