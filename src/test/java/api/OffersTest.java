package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The replacement's rules for services, offers and comments, called as the app posts them. */
public class OffersTest {
    final Db db = new Db();
    final Db.Account olga = filled(db.add("olga", "secret1", "Olga", "o@x.ru", "+79000000001", 60, 3));
    final Db.Account anna = db.add("anna", "secret1", "Anna", "a@x.ru", "", 60, 1);

    static Db.Account filled(Db.Account a) {
        a.spec = "1"; a.about = "about"; a.service = "service"; a.address = "street"; a.lat = "55.75"; a.lng = "37.61";
        return a;
    }

    static String call(java.util.function.BiFunction<Db, ApiServer.Form, String> h, Db db, String body) {
        return h.apply(db, ApiServer.Form.parse(body));
    }

    String post(Db.Account a, String name, int city, int time) {
        return call(Offers::newoffer, db, "myid=" + a.id + "&mypass=secret1&OfferName=" + name
                + "&OfferText=Long+enough+text+for+an+offer+here&OfferCity=" + city + "&OfferSpec=1&OfferTime=" + time
                + "&CommentOffer=1&OfferPageType=1");
    }

    @Test public void newOfferRefusesClientsBadFieldsAndASecondOneWithin3Days() {
        assertEquals("0", post(anna, "Client+offer", 61, 5));
        assertEquals("0", post(olga, "Short", 61, 5));
        assertEquals("0", post(olga, "Good+name", 61, 14));
        assertEquals("1", post(olga, "Good+name", 61, 5));
        assertEquals(60, db.offers.offers.get(0).city);
        assertEquals("a", post(olga, "Other+name", 1, 13));
        assertTrue(Accounts.version(db, ApiServer.Form.parse("myid=1&mypass=secret1&version=3.1")).contains("\"NewOfferCheck\":0"));
        olga.offerAt -= Offers.THREE_DAYS;
        assertEquals("2", post(olga, "Other+name", 1, 13));
        assertEquals(0, db.offers.offers.get(1).city);
    }

    @Test public void onlyTheOwnerUploadsEditsAndClosesAndClosedOffersAreFinished() {
        post(olga, "Good+name", 61, 5);
        ApiServer.Form photo = ApiServer.Form.parse("myid=2&OfferPageType=2&OfferID=1");
        photo.files.put("file", new byte[] {1, 2});
        assertEquals("0", Offers.newoffer(db, photo));
        assertEquals("0", call(Offers::newoffer, db, "myid=2&mypass=secret1&OfferID=1&OfferPageType=4"));
        assertEquals("0", call(Offers::newoffer, db, "myid=1&mypass=secret1&OfferID=1&OfferName=New name&OfferText=short&OfferCity=3&OfferSpec=1&CommentOffer=0&OfferPageType=3"));
        assertEquals("1", call(Offers::newoffer, db, "myid=1&mypass=secret1&OfferID=1&OfferPageType=4"));
        String finished = "myid=0&mypass=&userid=1&UserUnitType=1&offstatus=";
        assertEquals("1", call(Offers::units, db, finished + "1"));
        assertTrue(call(Offers::units, db, finished + "0").contains("\"OfferName\":\"Good name\""));
    }

    @Test public void listsShow30AndA31stWhenMoreFollowAndFilterByCity() {
        for (int i = 0; i < 62; i++) {
            Offers.Offer o = new Offers.Offer();
            o.id = i + 1; o.user = olga.id; o.name = "n"; o.text = "t"; o.city = i < 61 ? 18 : 0; o.created = i;
            db.offers.offers.add(o);
        }
        String q = "myid=0&mypass=&offcity=18&offspec=0&offtype=0&offsort=0&offstatus=1&searchtext=";
        String first = call(Offers::offers, db, q);
        assertTrue(first.contains("\"Offer30\":") && !first.contains("\"Offer31\":"));
        assertTrue(first.startsWith("{\"Offer0\":{\"OfferID\":62,"));
        String third = call(Offers::offers, db, q + "&pagenum=3");
        assertTrue(third.contains("\"Offer1\":") && !third.contains("\"Offer2\":"));
        assertEquals("1", call(Offers::offers, db, q.replace("offcity=18", "offcity=19") + "&pagenum=2"));
    }

    @Test public void servicesListOnlyFilledProfilesNearbyOrInTheCityAndMapSkipsBadPoints() {
        Db.Account far = filled(db.add("far", "secret1", "Far", "f@x.ru", "+79000000003", 18, 2));
        far.lat = "51.66"; far.lng = "39.20";
        db.add("empty", "secret1", "Empty", "e@x.ru", "+79000000004", 60, 2);
        String q = "myid=0&mypass=&ServPageType=1&servspec=0&servtype=0&servsort=0&searchtext=&servcity=";
        assertTrue(call(Offers::services, db, q + "61").matches("\\{\"Service0\":\\{\"ServID\":1,[^{]*}}"));
        assertTrue(call(Offers::services, db, q + "254&mylatnow=55.7&mylongnow=37.5").matches("\\{\"Service0\":\\{\"ServID\":1,[^{]*}}"));
        assertTrue(call(Offers::services, db, q + "255").contains("\"Service1\":{\"ServID\":3,"));
        far.lat = "north";
        String map = call(Offers::services, db, q.replace("ServPageType=1", "ServPageType=2") + "255");
        assertEquals("{\"Service0\":{\"ServID\":1,\"ServName\":\"Olga\",\"ServNick\":\"olga\",\"ServLat\":\"55.75\",\"ServLong\":\"37.61\"}}", map);
    }

    @Test public void commentsAreNumberedFrom3AndOnlyTheAuthorEditsOrDeletes() {
        post(olga, "Good+name", 61, 5);
        String add = "myid=2&mypass=secret1&offerid=1&commuser=0&CommPageType=1&commtext=";
        assertEquals("2", call(Offers::addcomm, db, add + "ok"));
        assertEquals("3", call(Offers::addcomm, db, add + "First+question"));
        assertEquals("0", call(Offers::addcomm, db, add.replace("secret1", "wrong") + "Hello"));
        assertEquals("1", call(Offers::addcomm, db, "myid=1&mypass=secret1&SelCommID=3&CommPageType=3"));
        assertEquals("3", call(Offers::addcomm, db, "myid=2&mypass=secret1&SelCommID=3&commtext=Edited&CommPageType=2"));
        for (int i = 0; i < 10; i++) call(Offers::addcomm, db, add + "More+" + i);
        assertEquals("each new comment is an event for the offer's author", 11, olga.newEvents);
        String page = call(Offers::fulloffer, db, "myid=2&mypass=secret1&offerid=1").replace("\\\"", "\"");
        assertTrue(page, page.contains("\"CommNum\":11,") && page.contains("\"Comm10\":") && page.contains("\"CommText\":\"Edited\",")
                && page.contains("\"Editable\":1}"));
        assertEquals("1", call(Offers::loadcomm, db, "myid=2&mypass=secret1&offerid=1&pagenum=3"));
        db.offers.offers.get(0).comments = 0;
        assertEquals("1", call(Offers::addcomm, db, add + "Closed+now"));
        assertFalse(call(Offers::loadcomm, db, "myid=0&mypass=&offerid=1&pagenum=2").contains("\"Editable\":1"));
    }
}
