/*
 * Boots with CboSessionContext as the session class and a CRM calendar manager. The CRM side logs
 * in with a predefined account given by system properties. The tests check that the CRM session's
 * status follows the EPI session, the commit and rollback counters, and that releasing an attached
 * CRM session ends its EPI session. They also check conversion between local time and the master
 * time zone, and business-day arithmetic with and without a calendar objid.
 */
package mellano.epi.session;

import static org.junit.Assert.*;

import mellano.epi.calendar.BizCalendar;
import mellano.epi.calendar.CalendarManagerFactory;
import mellano.epi.calendar.CrmCalendarManager;
import mellano.uams.UamsSystem;

import com.clarify.cbo.Application;
import com.clarify.cbo.Session;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/** CboSessionContext and the CRM calendar on the CRM stand-in. */
public class CboSessionContextTest {

    @BeforeClass
    public static void boot() throws Exception {
        TestServices.jta();
        UamsSystem.addUser("crm", "crm-pw");
        System.setProperty("clarify.predefinedUser", "crm");
        System.setProperty("clarify.predefinedPassword", "crm-pw");
        // masterTimeConversion depends on this fixed master offset of two hours.
        System.setProperty("clarify.masterTimeZone", "GMT+02:00");
        // The first argument selects the session class, which is why create returns a
        // CboSessionContext in the first test.
        TestServices.boot(CboSessionContext.class.getName(), new HashMap[] {
            TestServices.service("CRM Calendar Manager", CrmCalendarManager.class, new Object[0])});
    }

    @Test
    public void crmSessionFollowsTheEpiSession() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("alice");
        assertTrue(s instanceof CboSessionContext);
        s.pushCurrentSession();
        Session crm;
        try {
            crm = (Session) s.getCoreSession();
            // Status is 1 while the EPI session lives and drops to 0 once it is terminated.
            assertEquals(1, crm.getStatus());
            // the first transaction of a thread also counts once more (Transaction.incrNumTxns)
            s.beginTransaction();
            s.commitTransaction();
            // The counters are read after a warm-up transaction, so only the change made by one
            // later transaction is asserted.
            long committed = s.getNumCommittedTxns();
            s.beginTransaction();
            s.commitTransaction();
            assertEquals(committed + 1, s.getNumCommittedTxns());
            long rolledBack = s.getNumRolledBackTxns();
            s.beginTransaction();
            s.rollbackTransaction();
            assertEquals(rolledBack + 1, s.getNumRolledBackTxns());
        } finally {
            s.popCurrentSession();
        }
        s.terminate();
        assertEquals(0, crm.getStatus());
    }

    @Test
    public void releasingAGivenCrmSessionTerminatesTheEpiSession() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("bob");
        // The CRM session is created and logged in separately and then attached. Releasing it from
        // the CRM side must end the EPI session it belongs to.
        Session crm = new Application().createSession();
        crm.predefinedLogin();
        s.setCoreSession(crm);
        crm.release();
        try {
            // findSession throws InvalidSessionIdException for a session that has ended.
            EpiSessionContext.findSession(s.getSessionId());
            fail("the EPI session outlived its CRM session");
        } catch (InvalidSessionIdException expected) {
        }
    }

    @Test
    public void masterTimeConversion() throws Exception {
        // The conversion methods are on CboSessionContextLimited, the class create returns here.
        CboSessionContextLimited s = (CboSessionContextLimited) EpiSessionContext.create("tz");
        Date local = new Date(1767225600000L);
        Date master = s.javaTimeToDbTime(local);
        assertEquals(local, s.dbTimeToJavaTime(master));
        // master = local + (2 h − default offset at that instant). With a default zone of
        // GMT+01:00 at that time, master is one hour ahead of local; with GMT it is two hours
        // ahead.
        assertEquals(2 * 3600000L - java.util.TimeZone.getDefault().getOffset(local.getTime()),
            master.getTime() - local.getTime());
        // A null time converts to null instead of throwing.
        assertNull(s.dbTimeToJavaTime(null));
        s.terminate();
    }

    @Test
    public void crmCalendar() throws Exception {
        EpiSessionContext s = EpiSessionContext.create("cal");
        s.pushCurrentSession();
        try {
            BizCalendar cal = CalendarManagerFactory.get().find("268435457");
            // GregorianCalendar months start at zero, so 0 is the first month.
            Date friday = new GregorianCalendar(2026, 0, 9, 10, 0).getTime();
            Date monday = new GregorianCalendar(2026, 0, 12, 10, 0).getTime();
            assertTrue(cal.isBizDay(friday));
            // The next day is not a business day, and the same Friday at 18:00 is not one either,
            // so the check includes working hours.
            assertFalse(cal.isBizDay(new GregorianCalendar(2026, 0, 10, 10, 0).getTime()));
            assertFalse(cal.isBizDay(new GregorianCalendar(2026, 0, 9, 18, 0).getTime()));
            // Adding one business day from Friday skips the weekend to Monday at the same hour,
            // and -1 goes back.
            assertEquals(monday, cal.addBizDays(friday, 1));
            assertEquals(friday, cal.addBizDays(monday, -1));
            // The count is signed: it is negative when the end lies before the start.
            assertEquals(1, cal.getBizDaysBetween(friday, monday));
            assertEquals(-1, cal.getBizDaysBetween(monday, friday));
            // no calendar objid: plain day arithmetic
            assertEquals(3, CalendarManagerFactory.get().find().getBizDaysBetween(friday, monday));
        } finally {
            s.popCurrentSession();
            s.terminate();
        }
    }
}
