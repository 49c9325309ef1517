package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Messages and events rules of the replacement web API, over HTTP as the app posts. */
public class MailAndEventsTest {
    ApiServer server;
    Db.Account anna, boris;

    @Before public void up() {
        server = ApiServer.start(0);
        anna = server.db.add("anna", "secret1", "Anna", "anna@example.org", "", 60, 1);
        boris = server.db.add("boris", "secret1", "Boris", "boris@example.org", "", 60, 1);
    }

    @After public void down() { server.stop(); }

    String post(String endpoint, Db.Account me, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "api/AndroidAPI/" + endpoint + ".php").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(("myid=" + me.id + "&mypass=" + me.pass + "&" + body).getBytes(StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    String mail(Db.Account me, int type, Db.Account with, String more) {
        return post("users/mail", me, "MailPageType=" + type + "&SelectUserID=" + with.id + more);
    }

    @Test public void wrongPasswordOrUserIsRefused() {
        Db.Account fake = new Db.Account();
        fake.id = anna.id; fake.pass = "wrong11";
        for (String e : new String[] {"users/mail", "users/loadmail", "users/events", "users/loadevents"})
            assertEquals(e, "0", post(e, fake, "MailPageType=1&EventPageType=1&pagenum=2"));
        Db.Account nobody = new Db.Account();
        nobody.id = 9;
        assertEquals("1", mail(anna, 2, nobody, ""));
        assertEquals("0", mail(anna, 3, nobody, "&messtext=hi"));
        assertEquals("1", mail(anna, 2, anna, ""));
    }

    @Test public void unreadCountsAndClearingIsPerSide() {
        for (int i = 1; i <= 32; i++) assertEquals("33", mail(boris, 3, anna, "&messtext=m" + i));
        assertTrue(post("version", anna, "version=3.1").contains("\"NewMessages\":32,"));
        assertEquals(32, anna.newMessages);
        String page2 = post("users/loadmail", anna, "MailPageType=2&SelectUserID=" + boris.id + "&pagenum=2");
        assertTrue(page2, page2.startsWith("{\"Mail0\":{\"mail_id\":2,") && page2.contains("\"Mail1\":{\"mail_id\":1,") && !page2.contains("Mail2"));
        assertEquals("1", post("users/loadmail", anna, "MailPageType=2&SelectUserID=" + boris.id + "&pagenum=3"));
        assertEquals(32, anna.newMessages); // paging does not read

        assertEquals("33", mail(anna, 4, boris, ""));
        assertEquals(0, anna.newMessages);
        assertEquals("1", post("users/mail", anna, "MailPageType=1"));
        assertTrue(mail(boris, 2, anna, "").contains("\"Mail30\":"));
        assertEquals("33", mail(boris, 4, anna, ""));
        assertTrue(server.db.mail.mails.isEmpty());

        assertEquals("33", mail(boris, 3, anna, "&messtext=again"));
        assertTrue(mail(anna, 2, boris, "").contains("\"maillist\":{\"Mail0\":{\"mail_id\":33,"));
        assertFalse(mail(anna, 2, boris, "").contains("\"mail_get\":0"));
    }

    @Test public void eventsCountUntilSeenAndClearOnlyMine() {
        for (int i = 1; i <= 31; i++) Events.orderComment(server.db, anna.id, boris.id, i, anna.id, "c" + i);
        Events.feedback(server.db, boris.id, anna.id, "ok");
        Events.feedback(server.db, anna.id, anna.id, "self");
        assertTrue(post("version", anna, "version=3.1").contains("\"NewEvents\":31,"));
        String first = post("users/events", anna, "EventPageType=1");
        assertTrue(first, first.startsWith("{\"Event0\":{\"EventType\":5,\"IDown\":2,\"ParentId\":31,\"ParentAuthorId\":1,\"EvText\":\"c31\",\"EventNick\":\"boris\",\"EventName\":\"Boris\",\"EventPhoto\":\"\",\"EvDate\":"));
        assertTrue(first.contains("\"Event30\":") && !first.contains("\"Event31\":"));
        assertEquals(0, anna.newEvents);
        assertTrue(post("users/loadevents", anna, "pagenum=2").startsWith("{\"Event0\":{\"EventType\":5,\"IDown\":2,\"ParentId\":1,"));
        assertEquals("1", post("users/loadevents", anna, "pagenum=3"));

        assertEquals("33", post("users/events", anna, "EventPageType=2"));
        assertEquals("1", post("users/events", anna, "EventPageType=1"));
        assertEquals(1, boris.newEvents);
        assertEquals(1, server.db.events.list.size());
    }
}
