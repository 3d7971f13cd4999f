/*
 * Checks the home-screen widget through Robolectric's widget host. The page's bridge saves display
 * settings, the provider redraws the widget, and the test reads the widget's views back by id.
 * Lesson data is written with savePayload from a Timetable whose times are set relative to now.
 * Snapshot.parse serves both to compute expected text and to test defaults, week counting and
 * period times directly. Further checks cover the refresh alarm, resizing through an options
 * broadcast, and the tap that opens MainActivity.
 */
package com.norvoza.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norvoza.stubs.StubRunner;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget in the launcher's widget host, settings from the page; inputs from the real clock. */
@RunWith(StubRunner.class)
public class WidgetTest {
    private Application app;
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(app));
        // Each update rebuilds the views from scratch instead of applying onto the previous ones.
        // What getViewFor returns then reflects only the latest settings, with nothing left over
        // from an earlier theme.
        host.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * Gives null for any view that is not VISIBLE, so assertNull below means the field is hidden,
     * whether GONE or INVISIBLE.
     */
    private static String text(View widget, int id) {
        TextView view = widget.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int color(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void widgetsShowTheNextLessonPerSettingsInEachThemeAndOpenTheApp() throws Exception {
        // One widget is created with the paper layout, and its id is used for every later view
        // lookup.
        int id = host.createWidgets(NorvozaWidgetProvider.class, R.layout.norvoza_widget_paper, 1)[0];
        NorvozaWidgetProvider.updateAll(app);
        // With no payload saved yet, the course line shows the not-synced text.
        assertEquals("尚未同步课表", text(host.getViewFor(id), R.id.widget_course));

        // first is the start of the nearer lesson, in milliseconds, as the alarm check below
        // shows. The other lesson is set 60 * 24 minutes ahead.
        long first = Timetable.inMinutes(60);
        Timetable table = new Timetable().add("操作系统", first, 90).add("数据结构", Timetable.inMinutes(60 * 24), 90);
        NorvozaWidgetProvider.savePayload(app, table.payload());
        Page page = Page.open();
        // Expected text colours per theme, given as course then tag. Paper uses ink and gold, ink
        // uses paper and gold, and gold uses ink and paper.
        int paper = app.getColor(R.color.paper), ink = app.getColor(R.color.ink), gold = app.getColor(R.color.gold);
        String[] themes = {"paper", "ink", "gold"};
        int[][] colours = {{ink, gold}, {paper, gold}, {ink, paper}};
        for (int i = 0; i < themes.length; i++) {
            // Each save shows teacher and period, hides the week, and passes the table's first
            // Monday along with the settings.
            page.bridge.saveWidgetSettings(new JSONObject().put("theme", themes[i]).put("showTeacher", true)
                    .put("showPeriod", true).put("showWeek", false).toString(), table.firstMonday());
            View widget = host.getViewFor(id);
            assertEquals(colours[i][0], color(widget, R.id.widget_course));
            assertEquals(colours[i][1], color(widget, R.id.widget_tag));
            assertEquals("操作系统", text(widget, R.id.widget_course));
            assertEquals("A3 / 201 · 王明", text(widget, R.id.widget_meta));
            // The expected time text comes from parsing the saved payload the same way, so it does
            // not depend on the current clock.
            assertEquals(NorvozaWidgetProvider.Snapshot.parse(NorvozaWidgetProvider.loadPayload(app)).next().startText,
                    text(widget, R.id.widget_time));
            assertEquals("第3–4节", text(widget, R.id.widget_period));
            // The week is off in these settings, and at the default height the following-lesson
            // line stays hidden.
            assertNull(text(widget, R.id.widget_week));
            assertNull(text(widget, R.id.widget_after));
        }
        // The page's save keeps the lessons and the term start.
        JSONObject saved = new JSONObject(page.bridge.widgetSettings());
        // The stored firstMonday is the one passed to saveWidgetSettings, and both lessons are
        // still there after three saves.
        assertEquals(table.firstMonday(), saved.getString("firstMonday"));
        assertEquals(2, new JSONObject(NorvozaWidgetProvider.loadPayload(app)).getJSONArray("lessons").length());

        // Refresh alarm one minute after the next start.
        ShadowAlarmManager.ScheduledAlarm refresh = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(a -> NorvozaWidgetProvider.ACTION_REFRESH.equals(
                        shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
        // The alarm is found by its intent action, and findFirst().get() fails the test if none is
        // scheduled. For a lesson at 10:00:00, it fires at 10:01:00.
        assertEquals(first + 60_000L, refresh.triggerAtTime);

        // Resized to the tallest tier: the following lesson shows too.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, NorvozaWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        // The options broadcast is addressed to the provider class and is handled once the main
        // looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        // The following-lesson line ends with the second lesson's name after the separator.
        assertTrue(text(host.getViewFor(id), R.id.widget_after).endsWith(" · 数据结构"));

        // Tapping the widget root starts the app's main screen.
        host.getViewFor(id).findViewById(R.id.widget_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsDefaultToRoomTimeAndWeekOnPaper() throws Exception {
        // An empty lesson list gives the default settings and hasData false.
        NorvozaWidgetProvider.Snapshot none = NorvozaWidgetProvider.Snapshot.parse("{\"lessons\":[]}");
        assertTrue(none.showRoom && none.showTime && none.showWeek);
        assertFalse(none.showTeacher || none.showPeriod || none.hasData);
        assertEquals("paper", none.theme);
        // An unknown theme name falls back to paper.
        assertEquals("paper", NorvozaWidgetProvider.Snapshot.parse("{\"settings\":{\"theme\":\"blue\"}}").theme);
    }

    @Test
    public void weeksCountFromTheFirstMonday() throws Exception {
        Timetable table = new Timetable().add("操作系统", Timetable.inMinutes(60), 90);
        JSONObject payload = new JSONObject(table.payload());
        // The week number the helper gave the lesson.
        int week = payload.getJSONArray("lessons").getJSONObject(0).getJSONArray("weeks").getInt(0);
        // Cloned, so table.monday itself stays unchanged.
        Calendar earlier = (Calendar) table.monday.clone();
        earlier.add(Calendar.DATE, -14);
        // Calendar months start at zero, hence the +1 in the yyyy-MM-dd text.
        payload.put("firstMonday", String.format("%04d-%02d-%02d", earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH) + 1, earlier.get(Calendar.DATE)));
        // Two weeks earlier, the same day is week + 2, where this lesson is not held.
        assertNull(NorvozaWidgetProvider.Snapshot.parse(payload.toString()).next());
        // Replacing the lesson's first week with week + 2 makes it count again on that date.
        payload.getJSONArray("lessons").getJSONObject(0).getJSONArray("weeks").put(0, week + 2);
        assertEquals(week + 2, NorvozaWidgetProvider.Snapshot.parse(payload.toString()).next().week);
    }

    @Test
    public void periodTimesFollowTheWinterOrSummerTableOfTheLessonsDate() throws Exception {
        // periodRange is private, so it is reached by reflection. It is static, as the null
        // receiver in the calls shows.
        Method range = NorvozaWidgetProvider.class.getDeclaredMethod("periodRange", String.class, Calendar.class);
        range.setAccessible(true);
        Calendar winter = Calendar.getInstance();
        // October 8 is read with the winter table and October 7 with the summer one, so the switch
        // falls between these two dates.
        winter.set(2026, Calendar.OCTOBER, 8);
        Calendar summer = Calendar.getInstance();
        summer.set(2026, Calendar.OCTOBER, 7);
        // Both "01-02" and "0607" are accepted, with or without the dash. Each range ends 90 after
        // it starts: 480 to 570 here.
        assertEquals("[480, 570]", java.util.Arrays.toString((int[]) range.invoke(null, "01-02", winter)));
        assertEquals("[840, 930]", java.util.Arrays.toString((int[]) range.invoke(null, "0607", winter)));
        // The summer table puts periods 06–07 30 later than winter: 870 against 840.
        assertEquals("[870, 960]", java.util.Arrays.toString((int[]) range.invoke(null, "0607", summer)));
        // Periods 12–13 have no range in the summer table.
        assertNull(range.invoke(null, "1213", summer));
    }
}
