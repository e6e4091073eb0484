/*
 * Checks Clock's ISO-8601 formatting and parsing, Moment's onChange dispatch and its time zone
 * shift, and the NaN that JsonUtils.getFloat returns for absent values. Each test builds its own
 * objects, so no state carries over between them.
 */
package rs.lib.mp.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.serialization.json.JsonElement;

import org.junit.Test;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.json.JsonUtils;

/**
 * The value rules stored data and scenes rest on: ISO-8601 times with 0 as "unset", Moment's
 * change reporting, and NaN for missing floats in json.
 */
public class TimeDataTest {
    @Test
    public void clockReadsAndWritesIso8601WithZeroAsUnset() {
        long time = Clock.create(2020, 1, 31, 13, 45, 0);

        assertEquals("2020-01-31T13:45:00Z", Clock.formatTime(time));
        assertEquals(time, Clock.parseTime("2020-01-31T13:45:00Z"));
        // The offset is converted: 15:45 at +02:00 is 13:45Z. A string with no zone is read as
        // UTC.
        assertEquals(time, Clock.parseTime("2020-01-31T15:45:00+02:00"));
        assertEquals(time, Clock.parseTime("2020-01-31T13:45:00"));

        // 0 formats to an empty string, and both an empty string and a non-ISO string parse to 0.
        assertEquals("", Clock.formatTime(0));
        assertEquals(0, Clock.parseTime(""));
        assertEquals(0, Clock.parseTime("31 Jan 2020"));
    }

    @Test
    public void momentDispatchesOnlyOnApplyAfterAChange() {
        Moment moment = new Moment(0f);
        AtomicInteger changes = new AtomicInteger();
        moment.onChange.add((LibEventListener<LibEvent>) e -> changes.incrementAndGet());

        moment.apply();
        // setGmt alone dispatches nothing. The apply after it dispatches once and marks a time
        // jump, and a further apply with no change dispatches nothing.
        moment.setGmt(Clock.create(2020, 6, 1, 12, 0, 0));
        assertEquals(0, changes.get());
        moment.apply();
        assertEquals(1, changes.get());
        assertTrue(moment.isTimeJump());
        moment.apply();
        assertEquals(1, changes.get());

        // Zone 3 moves local time by 3 hours, so 12:00 GMT becomes 15:00 local. A zone change
        // alone is not a time jump.
        moment.setTimeZone(3f);
        moment.apply();
        assertEquals(2, changes.get());
        assertFalse(moment.isTimeJump());
        assertEquals(Clock.create(2020, 6, 1, 15, 0, 0), moment.getLocalTime());
    }

    @Test
    public void missingJsonFloatIsNaN() {
        JsonElement json = JsonUtils.parse("{\"t\":\"2.5\",\"n\":null}");

        // The string value "2.5" is read as the float 2.5, while a missing key and a json null
        // both give NaN.
        assertEquals(2.5f, JsonUtils.getFloat(json, "t"), 0f);
        assertTrue(Float.isNaN(JsonUtils.getFloat(json, "missing")));
        assertTrue(Float.isNaN(JsonUtils.getFloat(json, "n")));
    }
}
