/*
 * Covers the lists and pages a client or service sees: the "Сервисы" tab with filters and search,
 * the offers tab with paging, filters, search and posting with a photo, the offer page with
 * comments and menu actions, a service's own offers, and the map. Offers and comments are stored
 * straight into server.db.offers. count() tallies visible TextViews whose text starts with a
 * prefix, so each assertion counts cards on screen.
 */
package ru.bravidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.function.BiFunction;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import api.ApiServer;
import api.Db;
import api.Offers;
import api.Profiles;
import phone.Phone;

public class OfferJobsTest extends AppRun {

    /** A master (2) or service (3) with its profile filled in, so that it is listed. */
    private Db.Account service(String login, int type, String spec) {
        // master() fills the profile so the account is listed, and only the spec is replaced.
        Db.Account a = master(login, type);
        a.spec = spec;
        return a;
    }

    /** An offer posted hours ago, stored directly. */
    private Offers.Offer offer(Db.Account by, String name, int city, int hoursAgo) {
        Offers.Offer o = new Offers.Offer();
        // Ids run 1, 2, … in insertion order while every offer goes through here, so the first
        // offer of a test has id 1.
        o.id = server.db.offers.offers.size() + 1;
        o.user = by.id; o.name = name; o.text = "Подробное описание предложения для клиентов"; o.city = city; o.spec = 1;
        // The L suffix makes the product long. With int, 597 hours × 3,600,000 = 2,149,200,000
        // would overflow past 2,147,483,647.
        o.created = System.currentTimeMillis() - hoursAgo * 3600_000L;
        server.db.offers.offers.add(o);
        return o;
    }

    /** Texts in the named view that start with the prefix. */
    private int count(String in, String prefix) { return count(phone.find(in), prefix); }

    /**
     * A hidden view hides its whole subtree, so it counts 0. Otherwise a matching TextView counts
     * 1, plus matches among any children.
     */
    private static int count(View v, String prefix) {
        if (v.getVisibility() != View.VISIBLE) return 0;
        int n = v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix) ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), prefix);
        return n;
    }

    /** Opens the new-offer form, turns commenting off and leaves the form: a draft with comments off. */
    private void draftWithoutComments() {
        // Commenting is switched off and the form is left unsent. Later tests expect that setting
        // kept when the form opens again, even after the app restarts.
        phone.click("addnewoffers");
        phone.click("SwitchCompat"); // "Разрешить комментировать"
        phone.back();
    }

    @Test
    public void servicesTabListsPagesFiltersSearchesAndOpensProfile() {
        // The zero padding keeps names unique as tap targets ("Имя srv05" against "Имя srv50"),
        // and the alternating types give 16 masters and 16 services.
        for (int i = 0; i < 32; i++) service("srv" + (i < 10 ? "0" : "") + i, i % 2 == 0 ? 2 : 3, "1");
        account("anna", 1);
        signIn("anna", "secret1");
        phone.click("Сервисы");
        // A page holds 30, so the last 2 appear only after scrolling.
        assertEquals(30, count("ServicesPageCont", "Имя srv"));
        phone.scroll("ScrollServices");
        assertEquals(32, count("ServicesPageCont", "Имя srv"));

        phone.menu("servicesparam");
        phone.select("Все", "Сервисы");
        phone.click("Применить");
        assertEquals(16, count("ServicesPageCont", "Рейтинг сервиса"));
        assertEquals(0, count("ServicesPageCont", "Рейтинг мастера"));

        phone.menu("servicessearch");
        phone.type("Поиск...", "сантехник");
        phone.click("Искать");
        assertEquals(1, count("ServicesPageCont", "Ничего не найдено!"));

        phone.menu("servicessearch");
        phone.click("Сбросить");
        phone.click("Имя srv05");
        assertEquals(profile.class, phone.top().getClass());
        // srv05 is the sixth account added, so its id is 6.
        assertEquals(6, phone.top().getIntent().getIntExtra("SelectUser", 0));
        assertEquals("srv05", phone.top().getIntent().getStringExtra("SelectUserNick"));
    }

    @Test
    public void offersTabListsFiltersSearchesAndPostsOfferWithPhotoOnceIn3Days() throws Exception {
        Db.Account olga = service("olga", 3, "1");
        // 30 offers are in city 60 and one in city 18. Filtering by "г. Воронеж" leaves one, which
        // shows that city 18 is that city. It is named "Замена фильтров", so the search for
        // "скидка" within it finds nothing.
        for (int i = 0; i < 30; i++) offer(olga, "Скидка номер " + i, 60, 100 + i);
        offer(olga, "Замена фильтров", 18, 200);
        service("ivan", 2, "2");
        signIn("ivan", "secret1");
        assertEquals(30, count("OffersPageCont", "Сервис: "));
        phone.scroll("ScrollOffers");
        assertEquals(31, count("OffersPageCont", "Сервис: "));

        phone.menu("servicesparam");
        phone.select("Вся Россия", "г. Воронеж");
        phone.click("Применить");
        assertEquals(1, count("OffersPageCont", "Сервис: "));
        phone.menu("servicessearch");
        phone.type("Поиск...", "скидка");
        phone.click("Искать");
        assertEquals(1, count("OffersPageCont", "Ничего не найдено!"));

        draftWithoutComments();
        // The new Phone restarts the app with the same prefs, yet the switch stays off.
        phone = new Phone().start(main.class); // the app opened again later
        phone.click("addnewoffers");
        assertFalse(((SwitchCompat) phone.find("SwitchCompat")).isChecked());
        phone.type("Название..", "Ремонт стиральных машин");
        phone.type("Текст..", "Быстрый ремонт любой сложности с гарантией");
        phone.select("Выберите город", "г. Москва");
        phone.select("Срок действия", "Неделю");
        phone.click("Отправить");
        // The offer is sent first and the photo is uploaded on the following step, from the
        // gallery file.
        phone.click("Загрузить");
        phone.pick(picture());
        assertEquals(FullOffer.class, phone.top().getClass());
        assertEquals("Ремонт стиральных машин", text("OfferName"));
        assertEquals("г. Москва", text("CityText"));
        assertEquals("Сантехника", text("SpecText"));
        assertNotNull(phone.find("OfferImage"));
        assertTrue(shows("Данное предложение нельзя комментировать."));

        phone.back();
        // A second offer within 3 days is refused by a toast before any dialog opens.
        phone.click("addnewoffers");
        assertEquals("Предложения размещаются не чаще чем раз в 3 дня!", toast());
        assertNull(phone.dialog());
    }

    @Test
    public void offersScrollLoadingRetriesAfterNetworkError() {
        Db.Account olga = service("olga", 3, "1");
        for (int i = 0; i < 31; i++) offer(olga, "Скидка номер " + i, 60, 100 + i);
        account("anna", 1);
        signIn("anna", "secret1");
        // Nothing listens on port 1, so the scroll's page request fails and the list keeps 30.
        // After the real url returns, a second scroll retries and gets the 31st.
        SettingsController.linkServer = "http://127.0.0.1:1/"; // no network
        phone.scroll("ScrollOffers");
        assertEquals(30, count("OffersPageCont", "Сервис: "));
        SettingsController.linkServer = server.url();
        phone.scroll("ScrollOffers");
        assertEquals(31, count("OffersPageCont", "Сервис: "));
    }

    @Test
    public void offerPageShowsOfferAndCommentsPagesRepliesEditsDeletesAndMenu() throws Exception {
        Db.Account olga = service("olga", 3, "1"), boris = account("boris", 1);
        olga.photo = "olga.jpg"; olga.photoId = 7;
        Offers.Offer o = offer(olga, "Скидка на ремонт", 60, 1);
        o.photo = "offer1.png";
        // The picture's bytes are stored as a server photo, and its id is attached to the offer so
        // the page shows an image.
        o.photoId = Profiles.addPhoto(server.db, o.photo, java.nio.file.Files.readAllBytes(picture().toPath()));
        // There are 11 comments on offer 1. The page shows 10 and then 11 after scrolling.
        for (int i = 0; i < 11; i++) {
            Offers.Comment c = new Offers.Comment();
            c.id = 100 + i; c.offer = 1; c.user = boris.id; c.text = "Вопрос " + i; c.date = Db.now();
            server.db.offers.comments.add(c);
        }
        account("anna", 1);
        signIn("anna", "secret1");
        phone.click("Скидка на ремонт");
        assertEquals(FullOffer.class, phone.top().getClass());
        assertEquals("Имя olga", ((TextView) phone.find("ServiceName")).getText().toString());
        assertNotNull(phone.find("OfferImage"));
        assertEquals(10, count("CommPlace", "Ответить"));
        phone.scroll("ScrollFullOffer");
        assertEquals(11, count("CommPlace", "Ответить"));

        // Reply prefills the field with the commenter's name and a comma.
        phone.click("Ответить");
        assertEquals("Имя boris, ", ((TextView) phone.find("FormForComment")).getText().toString());
        phone.type("FormForComment", "Имя boris, спасибо за ответ");
        phone.click("SendNewComm");
        phone.type("FormForComment", "А в субботу работаете?");
        phone.click("SendNewComm");
        // Editing opens a field holding the old text, typed over by its content. The first
        // "Изменить" and "Удалить" belong to anna's reply, so deleting removes it and leaves the
        // later comment.
        phone.click("Изменить");
        phone.type("Имя boris, спасибо за ответ", "Спасибо, записался");
        phone.click("Сохранить");
        phone.scroll("ScrollFullOffer");
        assertEquals(1, count("CommPlace", "Спасибо, записался"));
        phone.click("Удалить");
        phone.click("Подтвердить");
        phone.scroll("ScrollFullOffer");
        assertEquals(0, count("CommPlace", "Спасибо, записался"));
        assertEquals(1, count("CommPlace", "А в субботу работаете?"));

        phone.menu("copylink");
        assertEquals("Скопировано", toast());
        phone.menu("openinbrowser");
        assertTrue(phone.opened.get(phone.opened.size() - 1).endsWith("offers/1"));
        phone.menu("shareButton");
        phone.menu("reportprofile");
        // Reporting opens a chooser wrapping a SEND intent, so the last two entries of opened are
        // those.
        assertEquals("android.intent.action.CHOOSER null", phone.opened.get(phone.opened.size() - 2));
        assertEquals("android.intent.action.SEND null", phone.opened.get(phone.opened.size() - 1));

        // anna's reply to boris's comment becomes an event for him.
        phoneOf("boris");
        phone.click("toeventsnav");
        assertEquals(1, count("ScrollEvents", "Ответил на ваш комментарий."));
    }

    @Test
    public void offerPageLoadsWhenTheVersionCheckFails() {
        offer(service("olga", 3, "1"), "Скидка на ремонт", 60, 1);
        account("anna", 1);
        signIn("anna", "secret1");
        openWhileTheVersionCheckFails("Скидка на ремонт", () -> assertEquals("Имя olga", text("ServiceName")));
    }

    @Test
    public void ownOffersListPagesTabsNewOfferAndOwnerEditsAddsPhotoCloses() throws Exception {
        Db.Account olga = service("olga", 3, "1");
        for (int i = 0; i < 31; i++) offer(olga, "Акция номер " + i, 60, 10 + i);
        // A finished offer (status 0) is listed apart, so 31 active ones count and the draft is
        // not among them.
        offer(olga, "Старая акция", 60, 100).status = 0;
        signIn("olga", "secret1");
        draftWithoutComments();
        phone.click("UserToProfile");
        assertEquals("31", ((TextView) phone.find("offersnum")).getText().toString());
        phone.click("offerscount");
        assertEquals("Ваши предложения", ((userunit) phone.top()).getSupportActionBar().getTitle());
        assertEquals(30, count("pager", "Акция номер"));
        assertEquals(1, count("pager", "Старая акция"));
        phone.scroll("ScrollOffers");
        assertEquals(31, count("pager", "Акция номер"));

        phone.click("addnewoffers");
        assertFalse(((SwitchCompat) phone.find("SwitchCompat")).isChecked());
        phone.type("Название..", "Чистка кондиционеров");
        phone.type("Текст..", "Чистка и заправка кондиционеров любых марок");
        phone.select("Выберите город", "г. Москва");
        phone.select("Срок действия", "Всегда");
        phone.click("Отправить");
        phone.click("Пропустить");
        assertEquals("г. Москва", text("CityText"));
        assertEquals("Действует всегда", text("OfferEnd"));
        assertTrue(shows("Данное предложение нельзя комментировать."));
        assertNull(phone.find("OfferImage"));

        phone.click("EditOffer");
        // "&" and "+" must survive the form encoding unchanged.
        phone.type("Чистка кондиционеров", "Скидка & подарок");
        phone.type("Чистка и заправка кондиционеров любых марок", "Полки + зеркало к каждой чистке");
        phone.click("Сохранить");
        assertEquals("Скидка & подарок", text("OfferName"));
        assertEquals("Полки + зеркало к каждой чистке", text("OfferText"));
        phone.click("EditOffer");
        phone.click("Загрузить изображение");
        phone.pick(picture());
        assertNotNull(phone.find("OfferImage"));
        phone.click("CloseOffer");
        phone.click("Подтвердить");
        assertEquals("Завершено", text("OfferEnd"));
    }

    @Test
    public void ownFinishedOfferInACityFromTheServersNewCityList() {
        Db.Account olga = service("olga", 3, "1");
        // The city id lies past the built-in list. Its name comes only from the new_city_list that
        // the wrapped version reply inserts after its opening brace, and the finished offers' page
        // (pager child 1) must show it.
        offer(olga, "Акция в новом городе", Db.CITIES.size() + 1, 10).status = 0;
        BiFunction<Db, ApiServer.Form, String> version = server.routes.get("api/AndroidAPI/version.php");
        server.routes.put("api/AndroidAPI/version.php", (db, f) -> version.apply(db, f)
                .replaceFirst("^\\{", "{\"new_city_list\":[{\"char\":\"г.\",\"name\":\"Новоград\"}],"));
        signIn("olga", "secret1");
        phone.click("UserToProfile");
        phone.click("offerscount");
        androidx.viewpager.widget.ViewPager pager = phone.top().findViewById(R.id.pager);
        assertTrue(texts(pager.getChildAt(1)).stream().anyMatch(t -> t.endsWith(", г. Новоград")));
    }

    @Test
    public void mapTabShowsServicesAsMarkersFiltersAndOpensProfile() {
        service("master1", 2, "1");
        // The changed latitude places autofix apart. Being in city 18, voronezh stays off the map,
        // which leaves 2 markers.
        service("autofix", 3, "3").lat = "55.70";
        service("voronezh", 3, "1").city = 18;
        account("anna", 1);
        signIn("anna", "secret1");
        phone.click("На карте");
        assertEquals(2, phone.map().markers.size());

        phone.menu("servicesparam");
        phone.select("Все", "Сервисы");
        phone.click("Применить");
        assertEquals(1, phone.map().markers.size());
        assertEquals("Имя autofix", phone.map().markers.get(0).get("Title"));

        phone.marker("Имя autofix");
        assertEquals(profile.class, phone.top().getClass());
        // autofix is the second account added, so its id is 2.
        assertEquals(2, phone.top().getIntent().getIntExtra("SelectUser", 0));
        assertEquals("autofix", phone.top().getIntent().getStringExtra("SelectUserNick"));
    }

    @Test
    public void mapParametersApplyWhenLocationIsDenied() {
        service("autofix", 3, "3");
        account("anna", 1);
        signIn("anna", "secret1");
        // With location denied, applying the map parameters still stores the service type (2 for
        // "Сервисы") and stays on main.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.click("На карте");
        phone.menu("servicesparam");
        phone.select("Все", "Сервисы");
        phone.click("Применить");
        assertEquals(main.class, phone.top().getClass());
        assertEquals(2, prefs().getInt("SrchServType", 0));
    }
}
