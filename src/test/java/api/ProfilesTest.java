package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of profile.php, editprofile.php and the avatar endpoints, over HTTP as the app posts. */
public class ProfilesTest {
    ApiServer server;
    Db.Account ivan, petr;

    @Before public void up() {
        server = ApiServer.start(0);
        ivan = server.db.add("ivan", "secret1", "Иван", "ivan@mail.ru", "+7 900 000 00 01", 60, 2);
        petr = server.db.add("petr", "secret1", "Пётр", "petr@mail.ru", "", 60, 1);
    }

    @After public void down() { server.stop(); }

    String post(String endpoint, String body) {
        return HttpRequest.post(server.url() + "api/AndroidAPI/users/" + endpoint + ".php").send(body).body();
    }

    String edit(int type, String fields) { return post("editprofile", "myid=1&oldpass=secret1&edittype=" + type + "&" + fields); }

    @Test public void editRefusesWithTheScreensCodesThenStores() {
        assertEquals("0", post("editprofile", "myid=1&oldpass=wrong11&edittype=3&username=Ivan"));
        assertEquals("1", edit(1, "newpass=secret1"));
        assertEquals("2", edit(1, "newpass=12345"));
        assertEquals("3", edit(8, "userspec=0"));
        assertEquals("4", edit(6, "usercity=0"));
        assertEquals("4", edit(6, "usercity=" + (Db.CITIES.size() + 1)));
        assertEquals("5", edit(2, "userlogin=iv"));
        assertEquals("6", edit(2, "userlogin=PETR"));
        assertEquals("7", edit(3, "username=I"));
        assertEquals("8", edit(9, "userphone=12345"));
        assertEquals("8", edit(9, "userphone="));
        assertEquals("9", edit(4, "userabout=short"));
        assertEquals("10", edit(5, "userservices=short"));
        assertEquals("14", edit(10, "useradress=ab&userlat=55.7&userlong=37.6"));
        assertEquals("15", edit(10, "useradress=Tverskaya+1&userlat=&userlong=37.6"));
        assertEquals("15", edit(10, "useradress=Tverskaya+1&userlat=91&userlong=37.6"));
        assertEquals("34", edit(11, "showmess=2"));
        assertEquals("34", edit(13, ""));
        assertEquals("Иван secret1 ivan", ivan.name + " " + ivan.pass + " " + ivan.login);

        assertEquals("33", edit(10, "useradress=%D1%83%D0%BB.+%D0%A2%D0%B2%D0%B5%D1%80%D1%81%D0%BA%D0%B0%D1%8F&userlat=1.0E-4&userlong=37.6"));
        assertEquals("ул. Тверская 1.0E-4", ivan.address + " " + ivan.lat);
        assertEquals("33", edit(1, "newpass=secret2"));
        assertEquals("0", edit(3, "username=Ivan"));
        assertEquals("33", post("editprofile", "myid=1&oldpass=secret2&edittype=6&usercity=1"));
        assertEquals("г. Александров", ivan.cityName);
        assertEquals("33", post("editprofile", "myid=2&oldpass=secret1&edittype=9&userphone="));
    }

    @Test public void profilePageRefusalsAndWhatOthersSee() {
        assertEquals("0", post("profile", "myid=0&mypass=&userid=9"));
        // ivan, a master, has not filled in his page yet: others are refused, he sees it.
        assertEquals("1", post("profile", "myid=2&mypass=secret1&userid=1"));
        assertTrue(post("profile", "myid=1&mypass=secret1&userid=1").contains("\"UserEmail\":\"ivan@mail.ru\""));
        ivan.spec = "1"; ivan.about = ivan.service = ivan.address = "something"; ivan.lat = ivan.lng = "1";
        ivan.showPhone = "0";
        String page = post("profile", "myid=0&mypass=&userid=1");
        for (String k : new String[] {"\"UserPhone\":null", "\"UserEmail\":\"\"", "\"UserShowPhone\":0,", "\"UserGetMessage\":1,",
                "\"UserNumOrders\":\"0\"", "\"GoodFeedbacks\":0,", "\"OfferItemCont\":\"0\"", "\"UserSpec\":\"1\""})
            assertTrue(k + " in " + page, page.contains(k));
        ivan.banned = 1;
        assertEquals("2", post("profile", "myid=0&mypass=&userid=1"));
    }

    String upload(int myid, byte[] file) {
        return HttpRequest.post(server.url() + "api/AndroidAPI/users/addphoto.php").part("myid", myid).part("phototype", 1)
                .part("file", "temp.jpg", "image/jpeg", new ByteArrayInputStream(file)).body();
    }

    @Test public void avatarIsReplacedServedZoomedAndDeleted() {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3};
        assertEquals("0", upload(1, "not a picture".getBytes()));
        assertEquals("0", upload(9, jpeg));
        upload(1, jpeg);
        String first = ivan.photo;
        int firstId = ivan.photoId;
        assertEquals("{\"UserPhoto\":\"avatar1_2.jpg\",\"UserPhotoID\":2}", upload(1, jpeg));
        assertFalse(server.db.photos.containsKey(first));
        assertEquals("0", post("zoomphoto", "SelectPhotoID=" + firstId));
        assertEquals("{\"PhotoLink\":\"avatar1_2.jpg\"}", post("zoomphoto", "SelectPhotoID=2"));
        assertEquals(7, HttpRequest.get(server.url() + "photos/avatar1_2.jpg").bytes().length);

        assertEquals("0", post("delphoto", "myid=2&deltype=1"));
        assertEquals("1", post("delphoto", "myid=1&deltype=1"));
        assertEquals("0 ", ivan.photoId + " " + ivan.photo);
        assertEquals("0", post("zoomphoto", "SelectPhotoID=2"));
        assertEquals(404, HttpRequest.get(server.url() + "photos/avatar1_2.jpg").code());
    }
}
