/*
 * Checks how durations are formatted and how a show's tense follows its start time and duration.
 * Shows are built from JSON through the ShowModel constructor. The cases only hold with startTime
 * in milliseconds and duration in seconds. A start 60 s ago lasting 3600 s is ongoing. A start 120
 * s ago lasting 60 s ended a minute ago.
 */
package com.sollavo.core.utils;

import static org.junit.Assert.assertEquals;

import com.sollavo.core.models.ShowModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DateHelperTest {

    private static ShowModel show(String json) throws Exception {
        return new ShowModel(new JSONObject(json));
    }

    @Test
    public void durationsShowHoursOnlyFromOneHour() {
        // 59,999 ms truncates to 0:59 and 3,540,000 ms is exactly 59 minutes. Hours appear only
        // from one hour: 3,661,000 ms is 1 h 1 min 1 s.
        assertEquals("0:59", DateHelper.formatMillisToString(59_999));
        assertEquals("59:00", DateHelper.formatMillisToString(3_540_000));
        assertEquals("1:01:01", DateHelper.formatMillisToString(3_661_000));
    }

    @Test
    public void tenseFollowsTheShowsTimeWindow() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals(DateHelper.Tense.FUTURE, show("{startTime:" + (now + 60_000) + ",duration:60}").getTense());
        assertEquals(DateHelper.Tense.ONGOING, show("{startTime:" + (now - 60_000) + ",duration:3600}").getTense());
        assertEquals(DateHelper.Tense.PAST, show("{startTime:" + (now - 120_000) + ",duration:60}").getTense());
        // without a time: the live stream is on air, an episode is over
        assertEquals(DateHelper.Tense.ONGOING, show("{live:true,endless:true}").getTense());
        assertEquals(DateHelper.Tense.PAST, show("{name:'Episode'}").getTense());
    }
}
