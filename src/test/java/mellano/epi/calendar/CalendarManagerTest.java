/*
 * Boots a "Calendar Manager" service once for the whole class with three named calendars (one read
 * from a text file, one from a vCal file and one generated from a week pattern), with "text" as
 * the default, then checks the BizCalendar objects that CalendarManagerFactory hands out. The
 * tests cover business-day tests, stepping, counting, week and month bounds,
 * EpiIndexOutOfBoundsException for dates outside a calendar's range, and refresh replacing a
 * cached calendar and publishing a CalendarRefreshEvent. All tests share the one booted manager,
 * so a calendar replaced by a refresh test is the one that later tests find.
 */
package mellano.epi.calendar;

import static org.junit.Assert.*;

import mellano.epi.error.EpiIndexOutOfBoundsException;
import mellano.epi.event.Event;
import mellano.epi.event.EventConsumer;
import mellano.epi.event.EventManagerFactory;
import mellano.epi.event.EventMode;
import mellano.epi.management.ComplexObj;
import mellano.epi.session.EpiSessionContext;
import mellano.epi.session.TestServices;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class CalendarManagerTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Settings are name/value pairs in one flat array; each calendarList entry is a ComplexObj
        // of calendar name, loader class and the key of the setting that loader reads, so "text"
        // uses TextCalendarLoader with "textFile", which resolves to "example.txt".
        HashMap calendars = TestServices.service("Calendar Manager", CalendarManagerCls.class, new Object[] {
            "defaultCalendar", "text",
            "calendarList", new Object[] {
                new ComplexObj(new Object[] {"text", TextCalendarLoader.class.getName(), "textFile"}),
                new ComplexObj(new Object[] {"vcal", VCalCalendarLoader.class.getName(), "vcalFile"}),
                new ComplexObj(new Object[] {"virtual", VirtualCalendarLoader.class.getName(), "week"})},
            "textFile", "example.txt",
            "vcalFile", "example.vcs",
            // one year either side of today; Sunday and Saturday weekend, Monday to Friday business days
            "week", new ComplexObj(new Object[] {Integer.valueOf(1), Byte.valueOf((byte) 0x41), Byte.valueOf((byte) 0),
                Byte.valueOf((byte) 0x3E), Byte.valueOf((byte) 0)})});
        TestServices.boot(new HashMap[] {calendars});
    }

    /**
     * The month argument is 1-based and shifted to GregorianCalendar's 0-based month; the time is
     * fixed at 10:00 local. The assertions compare returned Dates with equals, so they pass only
     * if the calendar keeps the time of day of the date it was given.
     */
    private static Date day(int y, int m, int d) {
        return new GregorianCalendar(y, m - 1, d, 10, 0).getTime();
    }

    @Test
    public void textCalendar() {
        // find() without a name returns the default calendar, so "text" is expected.
        BizCalendar cal = CalendarManagerFactory.get().find();
        assertEquals("text", cal.getCalendarName());
        assertFalse(cal.isBizDay(day(2026, 1, 1)));   // holiday
        assertTrue(cal.isBizDay(day(2026, 1, 2)));
        assertFalse(cal.isBizDay(day(2026, 1, 3)));   // weekend
        // Friday 2 January plus one business day skips Saturday 3 and Sunday 4 and lands on Monday
        // 5; minus one from Monday walks back the same way.
        assertEquals(day(2026, 1, 5), cal.addBizDays(day(2026, 1, 2), 1));
        assertEquals(day(2026, 1, 2), cal.addBizDays(day(2026, 1, 5), -1));
        // 3 is the count of days strictly between Monday 5 and Friday 9 (6, 7 and 8); the vCal and
        // virtual tests below count the same way.
        assertEquals(3, cal.getBizDaysBetween(day(2026, 1, 5), day(2026, 1, 9)));
        // 24 December is a half business day: a step of addBizDays, but no business day
        assertEquals(day(2026, 12, 24), cal.nextBizDay(day(2026, 12, 23)));
        assertFalse(cal.isBizDay(day(2026, 12, 24)));
        // into 2027 over the Christmas and new-year holidays
        assertEquals(day(2027, 1, 4), cal.addBizDays(day(2026, 12, 31), 1));
    }

    @Test
    public void dateOutsideTheCalendar() {
        BizCalendar cal = CalendarManagerFactory.get().find("text");
        try {
            // 2 June 2025 lies before the text calendar's range; the empty catch accepts the
            // expected exception, and fail runs only if none is thrown.
            cal.isBizDay(day(2025, 6, 2));
            fail("a date before the calendar was accepted");
        } catch (EpiIndexOutOfBoundsException expected) {
        }
        try {
            // 30 December 2027 is still inside the range (see the last test), but five steps from
            // it need days past the calendar's end.
            cal.addBizDays(day(2027, 12, 30), 5);
            fail("a walk past the calendar's end was accepted");
        } catch (EpiIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void vCalCalendar() {
        BizCalendar cal = CalendarManagerFactory.get().find("vcal");
        assertFalse(cal.isBizDay(day(2026, 1, 1)));
        assertTrue(cal.isBizDay(day(2026, 1, 30)));
        // Friday 9 January steps over the weekend to Monday 12.
        assertEquals(day(2026, 1, 12), cal.nextBizDay(day(2026, 1, 9)));
        assertEquals(4, cal.getBizDaysBetween(day(2026, 1, 9), day(2026, 1, 16)));
        try {
            // The assertions bound the vCal calendar's last known day between 30 January and 2
            // February 2026.
            cal.isBizDay(day(2026, 2, 2));
            fail("a day after the vCal events was accepted");
        } catch (EpiIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void virtualCalendar() {
        // The virtual calendar is generated around today, so this test derives its dates from the
        // current clock instead of fixed days.
        BizCalendar cal = CalendarManagerFactory.get().find("virtual");
        Calendar friday = Calendar.getInstance();
        friday.set(Calendar.HOUR_OF_DAY, 10);
        // Walks forward from now to the next Friday, or stays on today if it is Friday, with the
        // hour set to 10.
        while (friday.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) {
            friday.add(Calendar.DAY_OF_MONTH, 1);
        }
        Calendar monday = (Calendar) friday.clone();
        monday.add(Calendar.DAY_OF_MONTH, 3);
        assertTrue(cal.isBizDay(friday.getTime()));
        // Adding 86400000 ms gives Saturday; near a daylight-saving switch this is an hour off but
        // still on Saturday, because the start is 10:00.
        assertFalse(cal.isBizDay(new Date(friday.getTimeInMillis() + 86400000L)));
        assertEquals(monday.getTime(), cal.nextBizDay(friday.getTime()));
        // The end date is the Friday after Monday; the days strictly between are Monday to
        // Thursday, so 4.
        assertEquals(4, cal.getBizDaysBetween(friday.getTime(), new Date(monday.getTimeInMillis() + 4 * 86400000L)));
    }

    @Test
    public void weekBoundsAcrossTheYearEnd() {
        BizCalendar cal = CalendarManagerFactory.get().find("virtual");
        // Monday 28 December 2026 and Friday 1 January 2027 fall in one week, so week bounds must
        // span the year change; the millisecond variant must agree with the Date one.
        assertEquals(day(2027, 1, 1), cal.weekLastBizDay(day(2026, 12, 28)));
        assertEquals(day(2026, 12, 28), cal.weekFirstBizDay(day(2027, 1, 1)));
        assertEquals(day(2027, 1, 1).getTime(), cal.weekLastBizDayInMillis(day(2026, 12, 28).getTime()));
    }

    @Test
    public void refreshReportsTheNewCalendar() throws Exception {
        final List events = new ArrayList();
        // With EventMode.immediateCN the assertion right after refresh expects the event to have
        // been delivered already, so events holds exactly one entry.
        EventManagerFactory.get().addConsumer(new EventConsumer() {
            public void eventAvailable(Event event) {
                events.add(event);
            }
        }, CalendarRefreshEvent.type, EventMode.immediateCN);
        // refresh runs inside a pushed session, which is popped and terminated in finally even
        // when an assertion fails.
        EpiSessionContext s = EpiSessionContext.create("calendar");
        s.pushCurrentSession();
        try {
            BizCalendar old = CalendarManagerFactory.get().find("vcal");
            // refresh builds a new instance and replaces the cached one, so find afterwards
            // returns it and the event carries both.
            BizCalendar fresh = CalendarManagerFactory.get().refresh("vcal");
            assertNotSame(old, fresh);
            assertSame(fresh, CalendarManagerFactory.get().find("vcal"));
            assertEquals(1, events.size());
            CalendarRefreshEvent e = (CalendarRefreshEvent) events.get(0);
            assertSame(old, e.getOldCalendar());
            assertSame(fresh, e.getNewCalendar());
            assertTrue(fresh.isBizDay(day(2026, 1, 2)));
        } finally {
            s.popCurrentSession();
            s.terminate();
        }
    }

    @Test
    public void monthLastBizDayOfAMonthEndingOnAHalfDay() {
        BizCalendar cal = CalendarManagerFactory.get().find("text");
        // 31 December 2026 is a half business day
        assertEquals(day(2026, 12, 31), cal.monthLastBizDay(day(2026, 12, 29)));
        assertEquals(day(2026, 12, 31), cal.monthLastBizDay(day(2026, 12, 31)));
    }

    @Test
    public void monthSearchOutsideTheCalendar() {
        try {
            CalendarManagerFactory.get().find("text").monthLastBizDay(day(2025, 6, 2));
            fail("a month before the calendar was searched");
        } catch (EpiIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void refreshOfTheDefaultCalendarIsTheDefault() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("calendar");
        s.pushCurrentSession();
        try {
            BizCalendar fresh = CalendarManagerFactory.get().refresh("text");
            // Refreshing the default by name also changes what the unnamed find() returns.
            assertSame(fresh, CalendarManagerFactory.get().find());
        } finally {
            s.popCurrentSession();
            s.terminate();
        }
    }

    @Test
    public void textFileEndingWithANewline() throws Exception {
        // Copies example.txt with one extra trailing newline into a temp file that is deleted when
        // the JVM exits.
        File f = File.createTempFile("calendar", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), (new String(Files.readAllBytes(new File("src/main/resources/mellano/epi/calendar/example.txt").toPath()), "US-ASCII") + "\n").getBytes("US-ASCII"));
        HashMap settings = new HashMap();
        settings.put("textFile", f.getPath());
        TextCalendarLoader loader = new TextCalendarLoader(settings, "textFile");
        // The calendar is built directly from the loader, outside the manager, so the shared
        // calendars are untouched.
        BizCalendar cal = new BizCalendarCls("trailing", loader.load(), loader);
        // 30 December 2027 is near the file's end; it still reads as a business day, so the extra
        // newline does not cut off or break the last entries.
        assertTrue(cal.isBizDay(day(2027, 12, 30)));
    }
}
