/*
 * Checks two sets of time rules with plain JUnit. The first is WeatherUtils' conversions between
 * 24-hour and 12-hour strings, including midnight and noon. The second is
 * DateTimeUtils.getTimeZoneParts, which must give the named zone's date and time, not the
 * device's.
 */
package com.dallavan.weatherapp;

import com.dallavan.weatherapp.util.DateTimeUtils;
import com.dallavan.weatherapp.util.WeatherUtils;

import org.junit.Test;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The plain rules the shown times rest on (the unit switch is tested in UnitsTest). */
public class RulesTest {

    @Test
    public void timeFormsConvertBothWays() {
        // Hour 0 becomes 12 AM, and hour 12 stays 12 but takes PM; only hours 13 to 23 lose 12.
        assertEquals("12:30 AM", WeatherUtils.to12HourFormat("0:30"));
        assertEquals("12:05 PM", WeatherUtils.to12HourFormat("12:05"));
        assertEquals("2:05 PM", WeatherUtils.to12HourFormat("14:05"));
        // The reverse turns 12 AM back into hour 0 and keeps 12 PM as 12, so both edge cases
        // round-trip.
        assertEquals("0:30", WeatherUtils.to24HourFormat("12:30 AM"));
        assertEquals("12:05", WeatherUtils.to24HourFormat("12:05 PM"));
        assertEquals("18:45", WeatherUtils.to24HourFormat("6:45 PM"));
        // A one-digit minute is padded to two digits even when the input has no AM or PM.
        assertEquals("6:05", WeatherUtils.to24HourFormat("6:5"));
    }

    @Test
    public void timeZonePartsUseTheZonesOwnTime() {
        TimeZone device = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            // With the default zone this far from Los Angeles, a result built in the device's zone
            // would differ in the hour and usually in the date too.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati")); // 21 or 22 hours ahead
            Locale.setDefault(Locale.US);
            ZonedDateTime before = ZonedDateTime.now(ZoneId.of("America/Los_Angeles"));
            // Reading the zone's time just before and just after the call lets the check pass even
            // if the minute or the day rolls over meanwhile.
            String[] parts = DateTimeUtils.getTimeZoneParts("America/Los_Angeles");
            ZonedDateTime after = ZonedDateTime.now(ZoneId.of("America/Los_Angeles"));
            // Part 0 is the date and part 1 the 24-hour time; Locale.US fixes the day and month
            // names.
            String[] patterns = {"EEE, dd MMM", "HH:mm"};
            for (int i = 0; i < 2; i++) {
                DateTimeFormatter format = DateTimeFormatter.ofPattern(patterns[i], Locale.US);
                assertTrue(parts[i], parts[i].equals(before.format(format)) || parts[i].equals(after.format(format)));
            }
        } finally {
            // The zone and locale defaults are JVM-wide, so restoring them keeps later tests in
            // the same run unaffected.
            TimeZone.setDefault(device);
            Locale.setDefault(locale);
        }
    }
}
