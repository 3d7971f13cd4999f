/*
 * Holds one timetable entry built from strings: the list of weeks it runs in, and its first and
 * last period read from the two-digit ends of the periods text.
 */
package com.norvoza.timetable;

import java.util.ArrayList;
import java.util.List;

final class Lesson {
    final String course;
    final String room;
    final String teacher;
    final String periods;
    final int weekday;
    final List<Integer> weeks = new ArrayList<Integer>();
    final String key;
    /**
     * Both minute fields start at -1 and are never set by this class.
     */
    int startMin = -1;
    int endMin = -1;

    Lesson(String course, String room, String teacher, String periods, int weekday, String weekList) {
        this.course = course;
        this.room = room;
        this.teacher = teacher;
        this.periods = periods;
        this.weekday = weekday;
        // Parsing skips blank and non-numeric parts: "1, 3,,x,5" gives [1, 3, 5].
        for (String part : weekList.split(",")) {
            if (part.trim().isEmpty()) continue;
            try {
                weeks.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        // The key leaves out weeks, so entries that differ only in their week list share one key.
        this.key = course + "|" + room + "|" + teacher + "|" + periods + "|" + weekday;
    }

    /**
     * Reads the first two characters: "0304" gives 3; text shorter than two characters or not
     * numeric gives 1.
     */
    int startPeriod() {
        if (periods.length() < 2) return 1;
        try {
            return Integer.parseInt(periods.substring(0, 2));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Reads the last two characters: "0304" gives 4, and "05" gives 5 for both start and end; on
     * failure it falls back to startPeriod.
     */
    int endPeriod() {
        if (periods.length() < 2) return startPeriod();
        try {
            return Integer.parseInt(periods.substring(periods.length() - 2));
        } catch (NumberFormatException ignored) {
            return startPeriod();
        }
    }
}
