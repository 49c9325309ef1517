package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The replacement web API's own rules, over HTTP as the app posts. */
public class ApiServerTest {
    static ApiServer server;

    @BeforeClass public static void up() {
        server = ApiServer.start(0);
        // One account for signin and version: id 1, a client in city 60 (г. Москва).
        assertEquals("33", post("reg", "login=ivan&pass=secret1&name=Ivan&email=ivan%40mail.ru&usercity=60&usertype=1&userphone="));
    }

    @AfterClass public static void down() { server.stop(); }

    static String post(String endpoint, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "api/AndroidAPI/" + endpoint + ".php").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static void assertAccount(String json, String... pairs) {
        assertTrue(json, json.startsWith("{") && json.endsWith("}"));
        for (String key : new String[] {"status", "Banned", "UserID", "UserName", "UserNick", "UserEmail", "UserPhone",
                "UserLastDate", "UserCity", "UserCityName", "UserType", "UserPhoto", "UserPhotoID", "ShowPhone",
                "GetMessage", "NewEvents", "NewMessages", "UserSpec", "UserAbout", "UserService", "UserAdress",
                "UserLat", "UserLong", "NewOfferCheck"})
            assertTrue(key, json.contains("\"" + key + "\":"));
        for (String p : pairs) assertTrue(p + " in " + json, json.contains(p));
    }

    @Test public void regRefusesInCodeOrderThenStores() {
        String ok = "&usercity=1&usertype=2&userphone=%2B7+900+123-45-67";
        assertEquals("0", post("reg", "login=a&pass=1&name=&email=x" + ok));
        assertEquals("1", post("reg", "login=petr&pass=1&name=&email=x" + ok));
        assertEquals("2", post("reg", "login=petr&pass=1&name=Petr&email=x" + ok));
        assertEquals("3", post("reg", "login=petr&pass=12345&name=Petr&email=p%40mail.ru" + ok));
        assertEquals("4", post("reg", "login=petr&pass=123456&name=Petr&email=p%40mail.ru&usercity=1&usertype=2&userphone="));
        assertEquals("5", post("reg", "login=IVAN&pass=123456&name=Petr&email=p%40mail.ru" + ok));
        assertEquals("5", post("reg", "login=petr&pass=123456&name=Petr&email=Ivan%40mail.ru" + ok));
        assertEquals("33", post("reg", "login=petr&pass=123456&name=Petr&email=p%40mail.ru" + ok));
        assertEquals("5", post("reg", "login=petr2&pass=123456&name=Petr&email=p2%40mail.ru&usercity=1&usertype=3&userphone=79001234567"));
    }

    @Test public void signinByLoginOrEmail() {
        assertEquals("0", post("signin", "login=ivan&pass=wrong11"));
        assertEquals("0", post("signin", "login=nobody&pass=secret1"));
        assertAccount(post("signin", "login=ivan&pass=secret1"), "\"UserID\":1,", "\"UserNick\":\"ivan\"",
                "\"UserCity\":60,", "\"UserCityName\":\"г. Москва\"", "\"UserType\":1,", "\"UserSpec\":\"0\"");
        assertAccount(post("signin", "login=ivan@mail.ru&pass=secret1"), "\"UserID\":1,");
        assertEquals("33", post("reg", "login=bad&pass=123456&name=Bad&email=bad%40mail.ru&usercity=0&usertype=1&userphone="));
        server.db.byLogin("bad").banned = 1;
        assertEquals("2", post("signin", "login=bad&pass=123456"));
    }

    @Test public void versionGuestAccountWrongPassOutdated() {
        assertEquals("{\"status\":1}", post("version", "version=3.1"));
        assertAccount(post("version", "myid=1&mypass=secret1&version=3.1"),
                "\"status\":0,", "\"Banned\":0,", "\"NewEvents\":0,", "\"NewMessages\":0,", "\"NewOfferCheck\":1");
        assertEquals("0", post("version", "myid=1&mypass=UTF-8&version=3.1"));
        assertEquals("0", post("version", "myid=99&mypass=secret1&version=3.1"));
        assertEquals("2", post("version", "version=3.0"));
        System.setProperty("api.minVersion", "3.10");
        try { assertEquals("2", post("version", "myid=1&mypass=secret1&version=3.1")); }
        finally { System.clearProperty("api.minVersion"); }
    }

    @Test public void unknownPathAndMissingPhotoAre404() throws Exception {
        assertEquals(404, ((HttpURLConnection) new URL(server.url() + "api/AndroidAPI/none.php").openConnection()).getResponseCode());
        assertEquals(404, ((HttpURLConnection) new URL(server.url() + "photos/none.jpg").openConnection()).getResponseCode());
        server.db.photos.put("a.jpg", new byte[] {1, 2});
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "photos/a.jpg").openConnection();
        assertEquals(2, c.getInputStream().readAllBytes().length);
    }
}
