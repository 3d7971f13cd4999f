/*
 * Builds a widget payload relative to the real clock. The constructor sets monday to noon on this
 * week's Monday. add turns a start instant into a weekday, a minute of the day and a week number
 * counted from that Monday. payload wraps the lessons with firstMonday. Both dates are set to noon
 * before their difference is taken, so a one-hour daylight-saving shift is rounded away.
 */
package com.norvoza.timetable;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** A widget payload built from the real clock: lessons at given instants, weeks counted from this week's Monday. */
final class Timetable {
    final Calendar monday = Calendar.getInstance();
    final JSONArray lessons = new JSONArray();

    Timetable() {
        // (DAY_OF_WEEK + 5) % 7 is the number of days since Monday: Monday (2) gives 0, Wednesday
        // (4) gives 2, Sunday (1) gives 6.
        monday.add(Calendar.DATE, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        noon(monday);
    }

    private static Calendar noon(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** A whole minute at least minutes from now, never midnight (a start of 0 is not an explicit time). */
    static long inMinutes(int minutes) {
        // The time is floored to the minute before the offset is added: at 10:15:30 with 20, the
        // result is 10:35:00.
        long at = (System.currentTimeMillis() / 60_000L + minutes) * 60_000L;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        // Hour plus minute is 0 only at 00:00, which moves to 00:01.
        return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) == 0 ? at + 60_000L : at;
    }

    static int minuteOfDay(long at) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    Timetable add(String course, long startAt, int minutes) throws Exception {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(startAt);
        // Gives 1 for Monday through 7 for Sunday.
        int weekday = ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
        int start = minuteOfDay(startAt);
        // noon changes day itself; the result for a Tuesday in the next week is 8, so the week is
        // 8 / 7 + 1 = 2.
        long days = Math.round((noon(day).getTimeInMillis() - monday.getTimeInMillis()) / 86_400_000.0);
        lessons.put(new JSONObject().put("course", course).put("room", "A3/201").put("teacher", "王明")
                .put("periods", "0304").put("weekday", weekday).put("startMin", start).put("endMin", start + minutes)
                .put("weeks", new JSONArray().put((int) (days / 7) + 1)));
        return this;
    }

    String firstMonday() {
        // Calendar months start at 0, hence the + 1.
        return String.format("%04d-%02d-%02d", monday.get(Calendar.YEAR), monday.get(Calendar.MONTH) + 1, monday.get(Calendar.DATE));
    }

    String payload() throws Exception {
        return new JSONObject().put("version", 1).put("hasData", true).put("firstMonday", firstMonday())
                .put("lessons", lessons).toString();
    }
}
