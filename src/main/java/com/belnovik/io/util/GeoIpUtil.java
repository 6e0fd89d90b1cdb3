/*
 * Looks up country, city and coordinates for an IP address string in GeoIP2 databases held by two
 * static readers, one for country data and one for city data. Both readers are opened when the
 * class loads, from the paths in the system properties geo.country.database.path and
 * geo.city.database.path, and loadReader can later swap either one for a reader opened from
 * another file. Every lookup returns null instead of throwing when the address is null, its reader
 * is absent, the address is not in the database, or the lookup fails.
 */
package com.belnovik.io.util;

import com.maxmind.db.Reader;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.CountryResponse;
import com.maxmind.geoip2.record.Country;
import com.maxmind.geoip2.record.Location;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoIpUtil {
    /**
     * Type keys accepted by loadReader and used in log messages; loadReader rejects any other
     * value.
     */
    public static final String CITY = "city";
    public static final String COUNTRY = "country";

    private static final Logger LOGGER = LoggerFactory.getLogger(GeoIpUtil.class);

    /**
     * Null when the property is unset or the file could not be opened, and then the matching
     * lookups always return null until loadReader succeeds; volatile so a reader swapped in by
     * loadReader is seen by lookups on other threads.
     */
    private static volatile DatabaseReader COUNTRY_READER = buildReader(COUNTRY, System.getProperty("geo.country.database.path"));
    private static volatile DatabaseReader CITY_READER = buildReader(CITY, System.getProperty("geo.city.database.path"));

    private GeoIpUtil() {
    }

    /**
     * Returns an open reader, or null when path is null or opening fails; every exception is
     * logged and swallowed, so a bad database file never makes class initialisation fail.
     */
    private static DatabaseReader buildReader(String type, String path) {
        LOGGER.info("Initializing DB reader, DB path: [{}].", path);

        DatabaseReader reader = null;
        if (path != null) {
            try {
                final File database = new File(path);
                // MEMORY mode reads the whole database into memory at build time instead of
                // memory-mapping the file.
                reader = new DatabaseReader.Builder(database).fileMode(Reader.FileMode.MEMORY).build();
            } catch (Exception e) {
                LOGGER.warn("Reader initialization failed for: " + type, e);
            }
        } else {
            LOGGER.info("DB path for [{}] not set. Service will be unavailable.", type);
        }

        return reader;
    }

    /**
     * Replaces the reader for type with one opened from path and returns whether it did; on
     * failure the current reader stays in use.
     */
    public static boolean loadReader(String type, String path) {
        LOGGER.debug("Loading DB reader for [{}] from [{}].", type, path);

        if (!CITY.equals(type) && !COUNTRY.equals(type)) {
            throw new IllegalArgumentException("Unexpected type: " + type);
        }

        DatabaseReader reader = buildReader(type, path);
        if (reader == null) {
            LOGGER.warn("Failed to update DB reader for [{}] from [{}]", type, path);
            return false;
        }

        DatabaseReader oldReader;
        if (CITY.equals(type)) {
            oldReader = CITY_READER;
            CITY_READER = reader;
        } else {
            oldReader = COUNTRY_READER;
            COUNTRY_READER = reader;
        }

        // The new reader is published before the old one is closed, and a failure while closing is
        // ignored because the swap has already taken effect.
        try {
            if (oldReader != null) {
                oldReader.close();
            }
        } catch (IOException ignored) {
        }

        LOGGER.debug("Successfully updated DB reader for [{}] from [{}].", type, path);
        return true;
    }

    /**
     * Country name from the country database, or null; resolveCountryCode goes through the same
     * getCountry, so each call does its own lookup.
     */
    public static String resolveCountry(String address) {
        final Country country = getCountry(address);
        return country == null ? null : country.getName();
    }

    public static String resolveCountryCode(String address) {
        final Country country = getCountry(address);
        return country == null ? null : country.getIsoCode();
    }

    /**
     * Name from the city record of the city database, or null on any of the failures handled
     * below.
     */
    public static String resolveCity(String address) {
        if (address != null && CITY_READER != null) {
            try {
                // getByName also accepts a host name, which it resolves through DNS first; an
                // unresolvable name falls into the generic catch and is logged as an error.
                final InetAddress ipAddress = InetAddress.getByName(address);
                final CityResponse response = CITY_READER.city(ipAddress);
                return response.getCity().getName();
            } catch (AddressNotFoundException e) {
                LOGGER.debug("Could not resolve city for address: [{}] - [{}].", address, e.getMessage());
            } catch (Exception e) {
                LOGGER.error("Error resolving city for address: " + address, e);
            }
        }

        return null;
    }

    /**
     * Copies longitude, latitude and accuracy radius from the city database's location record into
     * a Coordinates value; null under the same conditions as resolveCity.
     */
    public static Coordinates resolveCoordinates(String address) {
        if (address != null && CITY_READER != null) {
            try {
                final InetAddress ipAddress = InetAddress.getByName(address);
                final CityResponse response = CITY_READER.city(ipAddress);
                final Location location = response.getLocation();
                return new Coordinates(location.getLongitude(), location.getLatitude(), location.getAccuracyRadius());
            } catch (AddressNotFoundException e) {
                LOGGER.debug("Could not resolve coordinates for address: [{}] - [{}].", address, e.getMessage());
            } catch (Exception e) {
                LOGGER.error("Error resolving coordinates for address: " + address, e);
            }
        }

        return null;
    }

    /**
     * Shared lookup behind resolveCountry and resolveCountryCode; returns the country record or
     * null on any of the failures handled here.
     */
    private static Country getCountry(String address) {
        if (address != null && COUNTRY_READER != null) {
            try {
                final InetAddress ipAddress = InetAddress.getByName(address);
                final CountryResponse response = COUNTRY_READER.country(ipAddress);
                return response.getCountry();
            } catch (AddressNotFoundException e) {
                LOGGER.debug("Could not resolve country for address: [{}] - [{}].", address, e.getMessage());
            } catch (Exception e) {
                LOGGER.error("Error resolving country for address: " + address, e);
            }
        }

        return null;
    }

    /**
     * Immutable holder whose boxed fields carry whatever the location record returned; main prints
     * accuracy as a radius in kilometres.
     */
    public static final class Coordinates {
        public final Double longitude;
        public final Double latitude;
        public final Integer accuracy;

        public Coordinates(Double longitude, Double latitude, Integer accuracy) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
        }
    }

    /**
     * Prints country code, country name and city for a series of sample addresses, then the
     * coordinates of one more; with the system properties unset every line prints null.
     */
    public static void main(String[] args) throws IOException {
        System.out.println(resolveCountryCode("203.0.113.1"));
        System.out.println(resolveCountry("203.0.113.1"));
        System.out.println(resolveCity("203.0.113.1"));
        System.out.println(resolveCountryCode("203.0.113.2"));
        System.out.println(resolveCountry("203.0.113.2"));
        System.out.println(resolveCity("203.0.113.2"));
        System.out.println(resolveCountryCode("203.0.113.3"));
        System.out.println(resolveCountry("203.0.113.3"));
        System.out.println(resolveCity("203.0.113.3"));
        System.out.println(resolveCountryCode("203.0.113.4"));
        System.out.println(resolveCountry("203.0.113.4"));
        System.out.println(resolveCity("203.0.113.4"));
        System.out.println(resolveCountryCode("203.0.113.5"));
        System.out.println(resolveCountry("203.0.113.5"));
        System.out.println(resolveCity("203.0.113.5"));
        System.out.println(resolveCountryCode("203.0.113.6"));
        System.out.println(resolveCountry("203.0.113.6"));
        System.out.println(resolveCity("203.0.113.6"));
        System.out.println(resolveCountryCode("203.0.113.7"));
        System.out.println(resolveCountry("203.0.113.7"));
        System.out.println(resolveCity("203.0.113.7"));

        Coordinates coordinates = resolveCoordinates("203.0.113.8");
        System.out.println(coordinates == null ? null : String.format("Coordinates: lat: [%f], long: [%f]. 67%% possibly in a circle with radius of [%dkm]", coordinates.latitude, coordinates.longitude, coordinates.accuracy));
    }
}
