/*
 * Checks the saved alarm id list in NotificationPrefs. A repeated save keeps one entry, clearing
 * removes by value, and clearing an unknown id changes nothing. A list emptied by clearing reads
 * back empty and can be added to again.
 */
package com.alderix.notifications;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class NotificationPrefsTest extends GameTest {
    @Test
    public void idSavedTwiceIsStoredOnce() {
        NotificationPrefs.saveAlarmId(5);
        NotificationPrefs.saveAlarmId(5);
        assertEquals(Arrays.asList(5), NotificationPrefs.getSavedAlarmIds());
    }

    @Test
    public void clearRemovesTheValueNotTheIndex() {
        NotificationPrefs.saveAlarmId(5);
        NotificationPrefs.saveAlarmId(0);
        // With [5, 0] saved, clearing 0 must remove the value 0, not the element at index 0, which
        // leaves [5].
        NotificationPrefs.clearSavedAlarmId(0);
        assertEquals(Arrays.asList(5), NotificationPrefs.getSavedAlarmIds());
    }

    @Test
    public void clearOfAnUnknownIdChangesNothing() {
        NotificationPrefs.saveAlarmId(1);
        NotificationPrefs.clearSavedAlarmId(3);
        assertEquals(Arrays.asList(1), NotificationPrefs.getSavedAlarmIds());
    }

    @Test
    public void emptyStoredListReadsBackEmpty() {
        NotificationPrefs.saveAlarmId(1);
        NotificationPrefs.clearSavedAlarmId(1);
        assertEquals(Collections.emptyList(), NotificationPrefs.getSavedAlarmIds());
        NotificationPrefs.saveAlarmId(2);
        assertEquals(Arrays.asList(2), NotificationPrefs.getSavedAlarmIds());
    }
}
