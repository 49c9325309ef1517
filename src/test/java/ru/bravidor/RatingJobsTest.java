/*
 * Tests feedback between users. It covers the rating page opened from a profile, paged by
 * scrolling and linking to the offer or order each feedback is about, and the performer and owner
 * rating each other after an order. It also covers a second feedback to the same author being
 * refused, a reply to a feedback with its author then editing hers, the list loading while the
 * version check fails, and a reply from a later page being sent for that page's author. Offers,
 * finished orders and feedbacks are written straight into the server's Db before signing in. In
 * the ratings the tests expect, a "Хороший" feedback counts +1 and a "Плохой" one counts -1.
 */
package ru.bravidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import java.util.function.BiFunction;

import org.junit.Test;

import api.ApiServer;
import api.Db;
import api.Events;
import api.Offers;
import api.Orders;
import api.Ratings;

public class RatingJobsTest extends AppRun {

    /**
     * Offer ids follow the list size, as order ids do, so the first offer gets id 1. The creation
     * time is the current clock.
     */
    private Offers.Offer offer(Db.Account by, String name) {
        Offers.Offer o = new Offers.Offer();
        o.id = server.db.offers.offers.size() + 1;
        o.user = by.id; o.name = name; o.text = "Подробное описание предложения для клиентов"; o.city = 60; o.spec = 2;
        o.created = System.currentTimeMillis();
        server.db.offers.offers.add(o);
        return o;
    }

    /** An order whose owner has chosen the performer (status 2), who had commented on it. */
    private Orders.Order performed(Db.Account owner, Db.Account artist, String name) {
        Orders.Order o = new Orders.Order();
        o.id = server.db.orders.orders.size() + 1;
        o.userId = owner.id; o.name = name; o.text = "Текст заказа, длиной не меньше двадцати пяти знаков";
        o.city = 60; o.spec = 2; o.price = "0"; o.status = 2; o.artistId = artist.id;
        Orders.Comm c = new Orders.Comm();
        // Adds the performer's single comment, with the fixed id 3.
        c.id = 3; c.userId = artist.id; c.text = "Сделаю за 1500";
        o.comms.add(c);
        server.db.orders.orders.add(o);
        return o;
    }

    /**
     * Counts the texts in the window that equal the given one, so a label shown once gives 1.
     */
    private long shown(String text) { return texts(phone.window()).stream().filter(text::equals).count(); }

    /** What the feedback dialogs ask: the text and its kind (fields named by what they show). */
    private void feedback(String field, String text, String spinner, String kind) {
        phone.type(field, text);
        phone.select(spinner, kind);
        phone.click("Отправить");
    }

    /**
     * A fresh dialog shows the hint "Текст отзыва.." and the spinner "Вид отзыва".
     */
    private void feedback(String text, String kind) { feedback("Текст отзыва..", text, "Вид отзыва", kind); }

    @Test
    public void ratingPageFromProfilePagesAndLinksToOfferAndOrder() {
        Db.Account boris = master("boris", 2), anna = account("anna", 1);
        Offers.Offer o = offer(boris, "Замена смесителя");
        Orders.Order order = performed(anna, boris, "Починить кран");
        // Every fourth of the 33 clients leaves kind 2, so 8 feedbacks are kind 2 and 25 are kind
        // 1. With anna's kind-1 feedback that makes 26 minus 8, which is the expected rating of
        // 18, over 34 feedbacks in all.
        for (int i = 1; i <= 33; i++)
            Ratings.add(server.db, 1, o.id, account("c" + i, 1), boris, i % 4 == 0 ? 2 : 1, "Отзыв клиента №" + i);
        // Ratings.add with 1 and an offer id shows a "Предложение:" link, and with 3 and an order
        // id a "Заказ:" link, as the assertions below expect.
        Ratings.add(server.db, 3, order.id, anna, boris, 1, "Кран починил быстро");
        signIn("boris", "secret1");
        phone.click("UserToProfile");
        assertEquals("34", text("feedbacknum"));
        phone.click("feedbackscount");
        assertEquals(rating.class, phone.top().getClass());
        assertEquals("Отзывы boris", ((rating) phone.top()).getSupportActionBar().getTitle());
        assertEquals("18", text("UserRating"));
        assertEquals(1, shown("Отзывы: (34)"));
        // The list is newest first: anna's feedback, added last, leads, followed by client №33.
        assertEquals(List.of("Кран починил быстро", "Отзыв клиента №33"), texts(phone.find("UserRatingCont")).stream()
                .filter(t -> t.startsWith("Кран") || t.startsWith("Отзыв клиента")).limit(2).collect(java.util.stream.Collectors.toList()));
        // The first page has 30 feedbacks: anna's order one plus 29 offer ones. Scrolling brings
        // the other four, with №1 last.
        assertEquals(29, shown("Предложение: Замена смесителя"));
        phone.scroll("ScrollFeedbacks");
        assertEquals(33, shown("Предложение: Замена смесителя"));
        assertEquals(1, shown("Отзыв клиента №1"));

        phone.click("Заказ: Починить кран");
        assertEquals(FullOrder.class, phone.top().getClass());
        assertEquals("Починить кран", text("OrderName"));
        phone.back();
        phone.click("Предложение: Замена смесителя");
        assertEquals(FullOffer.class, phone.top().getClass());
        // The offer link opens FullOffer with the author's id in the "OfferUserID" extra.
        assertEquals(boris.id, phone.top().getIntent().getIntExtra("OfferUserID", 0));
        assertEquals("Замена смесителя", text("OfferName"));
    }

    @Test
    public void performerAndOwnerRateEachOtherAfterTheOrder() {
        Db.Account anna = account("anna", 1), ivan = master("ivan", 2);
        Orders.Order o = performed(anna, ivan, "Починить кран");
        // The event in ivan's feed is his way in to the order page.
        Events.chosenAsPerformer(server.db, ivan.id, anna.id, o.id);
        signIn("ivan", "secret1");
        phone.click("toeventsnav");
        phone.click("Пользователь anna выбрал вас в качестве исполнителя заказа. Пожалуйста, не забудьте оставить отзыв.");
        assertEquals(FullOrder.class, phone.top().getClass());
        assertEquals(1, shown("Вас выбрали исполнителем."));
        phone.click("Оставить отзыв");
        feedback("Всё чётко, оплатила сразу", "Хороший");
        assertEquals("Отзыв успешно опубликован!", toast());
        // After posting, the button becomes "Ваш отзыв опубликован", and it opens the rated user's
        // ratings.
        assertEquals(1, shown("Ваш отзыв опубликован"));
        phone.click("Ваш отзыв опубликован");
        assertEquals("1", text("UserRating"));

        phoneOf("anna");
        phone.click("UserToProfile");
        // ivan's feedback counts on anna's profile.
        assertEquals("1", text("feedbacknum"));
        phone.click("orderscount");
        phone.click("Починить кран");
        assertEquals(FullOrder.class, phone.top().getClass());
        phone.click("Оставить отзыв");
        feedback("Опоздал на два часа", "Плохой");
        assertEquals(1, shown("Ваш отзыв опубликован"));
        phone.click("Имя ivan");
        // anna's "Плохой" feedback gives ivan a rating of -1.
        assertEquals("-1", text("RatingUser"));
        phone.click("feedbackscount");
        assertEquals(List.of("Опоздал на два часа", "Заказ: Починить кран"), texts(phone.find("UserRatingCont")).stream()
                .filter(t -> t.startsWith("Опоздал") || t.startsWith("Заказ")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void offerFeedbackThenASecondOneToTheSameAuthorIsRefused() {
        Db.Account olga = master("olga", 3);
        offer(olga, "Замена смесителя");
        offer(olga, "Прочистка труб");
        account("anna", 1);
        signIn("anna", "secret1");
        phone.click("Замена смесителя");
        phone.click("Оставить отзыв");
        feedback("Поменяли смеситель за час", "Хороший");
        assertEquals("Отзыв успешно опубликован!", toast());
        phone.click("Ваш отзыв опубликован");
        assertEquals(rating.class, phone.top().getClass());
        assertEquals("1", text("UserRating"));
        assertEquals(1, shown("Поменяли смеситель за час"));

        phone.back();
        phone.back();
        phone.click("Прочистка труб");
        phone.click("Оставить отзыв");
        feedback("И трубы прочистили тоже", "Хороший");
        // The second feedback to olga, given through her other offer, is refused, so her feedback
        // count stays at 1.
        assertEquals("Вы уже оставляли недавно отзыв этому пользователю!", toast());
        phone.click("Имя olga");
        assertEquals("1", text("feedbacknum"));
    }

    @Test
    public void replyToFeedbackLeftForYouThenTheAuthorEditsHers() {
        Db.Account olga = master("olga", 3), anna = account("anna", 1);
        Ratings.add(server.db, 1, offer(olga, "Замена смесителя").id, anna, olga, 2, "Долго ехали к нам");
        signIn("olga", "secret1");
        phone.click("UserToProfile");
        phone.click("feedbackscount");
        // olga answers anna's feedback, and the reply button then disappears.
        phone.click("Оставить ответный отзыв");
        feedback("Были пробки, простите", "Хороший");
        assertEquals("Отзыв успешно опубликован!", toast());
        assertNull(phone.find("Оставить ответный отзыв"));

        phoneOf("anna");
        phone.click("UserToProfile");
        phone.click("feedbackscount");
        assertEquals(1, shown("Ответный отзыв"));
        // olga's good reply gives anna 1, while anna's bad feedback gives olga -1.
        assertEquals("1", text("UserRating"));
        phone.click("olga");
        phone.click("feedbackscount");
        assertEquals("-1", text("UserRating"));
        phone.click("Изменить");
        // The edit dialog shows the old text and kind, so the four-argument feedback finds its
        // fields by them. Turning the kind to good raises olga to 1.
        feedback("Долго ехали к нам", "Приехали позже, но всё сделали", "Плохой", "Хороший");
        assertEquals("Отзыв успешно изменен!", toast());
        assertEquals("1", text("UserRating"));
        assertEquals(1, shown("Приехали позже, но всё сделали"));
    }

    @Test
    public void feedbackListStillLoadsWhenTheVersionCheckFails() {
        Db.Account olga = master("olga", 3), anna = account("anna", 1);
        Ratings.add(server.db, 1, offer(olga, "Замена смесителя").id, anna, olga, 1, "Быстро и аккуратно");
        signIn("olga", "secret1");
        phone.click("UserToProfile");
        openWhileTheVersionCheckFails("feedbackscount", () -> assertEquals(1, shown("Быстро и аккуратно")));
        // The failed version check still shows the error toast once the list has loaded.
        assertEquals("Ошибка системы!", toast());
    }

    @Test
    public void replyFromALaterPageIsSentForItsAuthor() {
        Db.Account olga = master("olga", 3);
        Offers.Offer o = offer(olga, "Замена смесителя");
        Db.Account first = account("c1", 1);
        // Only c1's feedback, added first, is left without a reply, and the 30 later ones are
        // marked replied. Newest-first order puts c1 on the second page.
        Ratings.add(server.db, 1, o.id, first, olga, 1, "Отзыв клиента №1");
        for (int i = 2; i <= 31; i++)
            Ratings.add(server.db, 1, o.id, account("c" + i, 1), olga, 1, "Отзыв клиента №" + i).replied = true;
        List<Integer> sentFor = new ArrayList<>();
        BiFunction<Db, ApiServer.Form, String> newfeedback = server.routes.get("api/AndroidAPI/users/newfeedback.php");
        // The wrapped route records the userid of each feedback sent, then passes the form on to
        // the original handler.
        server.routes.put("api/AndroidAPI/users/newfeedback.php", (db, f) -> { sentFor.add(f.num("userid")); return newfeedback.apply(db, f); });
        signIn("olga", "secret1");
        phone.click("UserToProfile");
        phone.click("feedbackscount");
        phone.scroll("ScrollFeedbacks");
        phone.click("Оставить ответный отзыв");
        feedback("Спасибо за отзыв, приходите ещё", "Хороший");
        assertEquals("Отзыв успешно опубликован!", toast());
        // The reply must go to c1, the author of the feedback on the page that the scroll loaded.
        assertEquals(List.of(first.id), sentFor);
    }
}
