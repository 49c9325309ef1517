package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The feedback rules, called as the server routes the app's posts. */
public class RatingsTest {
    final Db db = new Db();
    final Db.Account anna = db.add("anna", "secret1", "Анна", "a@x.ru", "", 60, 1);
    final Db.Account ivan = OffersTest.filled(db.add("ivan", "secret1", "Иван", "i@x.ru", "+79000000002", 60, 2));
    final Db.Account boris = db.add("boris", "secret1", "Борис", "b@x.ru", "", 60, 1);

    String send(Db.Account me, int partype, int parent, Db.Account to, String text, int cont) {
        return Ratings.newfeedback(db, ApiServer.Form.parse("myid=" + me.id + "&mypass=secret1&parentid=" + parent
                + "&userid=" + (to == null ? 0 : to.id) + "&feedtext=" + text + "&feedcont=" + cont + "&partype=" + partype));
    }

    Orders.Order order(int status) {
        Orders.Order o = new Orders.Order();
        o.id = db.orders.orders.size() + 1; o.userId = anna.id; o.artistId = ivan.id; o.status = status; o.name = "Кран"; o.city = 60;
        db.orders.orders.add(o);
        return o;
    }

    Offers.Offer offer(Db.Account by) {
        Offers.Offer o = new Offers.Offer();
        o.id = db.offers.offers.size() + 1; o.user = by.id; o.name = "Смесители"; o.created = System.currentTimeMillis();
        db.offers.offers.add(o);
        return o;
    }

    @Test public void afterAnOrderOnlyItsOwnerAndChosenPerformerRateEachOtherOnce() {
        Orders.Order open = order(1), done = order(2);
        assertEquals("1", send(ivan, 2, open.id, anna, "Хороший+заказчик", 1));
        assertEquals("1", send(boris, 2, done.id, anna, "Хороший+заказчик", 1));
        assertEquals("1", send(anna, 3, done.id, boris, "Хороший+мастер", 1));
        assertEquals("1", send(ivan, 3, done.id, anna, "Хороший+заказчик", 1));
        assertEquals("0", Ratings.newfeedback(db, ApiServer.Form.parse("myid=2&mypass=bad&parentid=2&userid=1&feedtext=Хороший+заказчик&feedcont=1&partype=2")));
        assertEquals("2", send(ivan, 2, done.id, anna, "+Коротко+", 1));
        assertEquals("1", send(ivan, 2, done.id, anna, "Хороший+заказчик", 3));
        assertTrue(Orders.fullorder(db, ApiServer.Form.parse("orderid=2")).contains("\"GetFeedback\":0"));
        assertEquals("33", send(ivan, 2, done.id, anna, "Хороший+заказчик", 1));
        assertEquals("feedback left is an event for the user rated", 1, anna.newEvents);
        assertTrue(Orders.fullorder(db, ApiServer.Form.parse("orderid=2")).contains("\"GetFeedback\":1"));
        assertEquals("33", send(anna, 3, done.id, ivan, "Мастер+опоздал", 2));
        assertTrue(Orders.fullorder(db, ApiServer.Form.parse("orderid=2")).contains("\"GetFeedback\":3"));
        db.ratings.feedbacks.forEach(x -> x.at -= Ratings.RECENT);
        assertEquals("3", send(ivan, 2, done.id, anna, "Ещё+раз+хороший", 1));
        assertEquals(List.of(1, 0, 0, 1), List.of(anna.good, anna.bad, ivan.good, ivan.bad));
    }

    @Test public void offerFeedbackFromOthersOnActiveOffersAndOnlyOnceADayToTheSameAuthor() {
        Offers.Offer a = offer(ivan), b = offer(ivan), closed = offer(ivan);
        closed.status = 0;
        assertEquals("1", send(ivan, 1, a.id, ivan, "Сам+себя+хвалю", 1));
        assertEquals("1", send(anna, 1, closed.id, ivan, "Хорошие+смесители", 1));
        assertEquals("1", send(anna, 1, a.id, boris, "Хорошие+смесители", 1));
        assertEquals("33", send(anna, 1, a.id, ivan, "Хорошие+смесители", 1));
        assertTrue(Offers.fulloffer(db, ApiServer.Form.parse("myid=1&mypass=secret1&offerid=1")).contains("\"GetFeedback\":1"));
        assertTrue(Offers.fulloffer(db, ApiServer.Form.parse("myid=3&mypass=secret1&offerid=1")).contains("\"GetFeedback\":0"));
        assertEquals("3", send(anna, 1, b.id, ivan, "Хорошие+смесители", 1));
        db.ratings.feedbacks.get(0).at -= Ratings.RECENT;
        assertEquals("3", send(anna, 1, a.id, ivan, "Хорошие+смесители", 1));
        assertEquals("33", send(anna, 1, b.id, ivan, "Хорошие+смесители", 2));
        assertEquals(List.of(1, 1), List.of(ivan.good, ivan.bad));
    }

    @Test public void onlyTheRatedUserRepliesOnceAndOnlyTheAuthorEdits() {
        Ratings.Feedback onOffer = Ratings.add(db, 1, offer(ivan).id, anna, ivan, 2, "Долго+ехали");
        Ratings.Feedback onOrder = Ratings.add(db, 3, order(2).id, anna, ivan, 1, "Хорошо сделал");
        assertEquals("1", send(boris, 6, onOffer.id, anna, "Не+мой+отзыв", 1));
        assertEquals("1", send(ivan, 6, onOrder.id, anna, "Ответ+на+заказ", 1));
        // rating's later pages send no userid: the reply goes to the feedback's author.
        assertEquals("33", send(ivan, 6, onOffer.id, null, "Были+пробки", 1));
        assertEquals(anna.id, db.ratings.feedbacks.get(2).to);
        assertEquals("3", send(ivan, 6, onOffer.id, anna, "Ещё+раз+ответ", 1));

        String edit = "&parentid=" + onOffer.id + "&userid=2&feedtext=Приехали+позже,+но+сделали&feedcont=1";
        assertEquals("0", Ratings.editfeedback(db, ApiServer.Form.parse("myid=1&mypass=bad" + edit)));
        assertEquals("1", Ratings.editfeedback(db, ApiServer.Form.parse("myid=2&mypass=secret1" + edit)));
        assertEquals("2", Ratings.editfeedback(db, ApiServer.Form.parse("myid=1&mypass=secret1" + edit.replaceFirst("feedtext=[^&]*", "feedtext=Коротко"))));
        assertEquals(List.of(1, 1), List.of(ivan.good, ivan.bad));
        assertEquals("33", Ratings.editfeedback(db, ApiServer.Form.parse("myid=1&mypass=secret1" + edit)));
        assertEquals(List.of(2, 0), List.of(ivan.good, ivan.bad));
        assertTrue(Profiles.profile(db, ApiServer.Form.parse("userid=2")).contains("\"GoodFeedbacks\":2,\"BadFeedbacks\":0"));
    }

    @Test public void ratingPagesPositionsAndRefusals() {
        Db.Account olga = OffersTest.filled(db.add("olga", "secret1", "Ольга", "o@x.ru", "+79000000005", 1, 3));
        Db.Account raw = db.add("raw", "secret1", "Новый", "r@x.ru", "+79000000006", 60, 2);
        for (int i = 0; i < 32; i++) Ratings.add(db, 1, offer(ivan).id, anna, ivan, 1, "Отзыв " + i);
        Ratings.add(db, 1, offer(olga).id, anna, olga, 1, "Отзыв");
        Ratings.add(db, 1, offer(olga).id, boris, olga, 2, "Отзыв");
        String page = Ratings.rating(db, ApiServer.Form.parse("userid=2"));
        assertTrue(page, page.startsWith("{\"GoodFeedbacks\":32,\"BadFeedbacks\":0,\"RatingCont\":\"{\\\"Feedback0\\\":{\\\"fb_id\\\":32,"));
        assertTrue(page.contains("Feedback30") && !page.contains("Feedback31"));
        assertTrue(page.endsWith("\"UserCity\":60,\"PosRus\":1,\"PosCity\":1,\"UserType\":2}"));
        assertTrue(Ratings.rating(db, ApiServer.Form.parse("userid=4")).contains("\"PosRus\":2,\"PosCity\":1"));
        String next = Ratings.loadrating(db, ApiServer.Form.parse("userid=2&pagenum=2"));
        assertTrue(next.contains("\"Feedback1\":{\"fb_id\":1,") && !next.contains("Feedback2"));
        assertEquals("1", Ratings.loadrating(db, ApiServer.Form.parse("userid=2&pagenum=3")));
        assertTrue(Ratings.rating(db, ApiServer.Form.parse("userid=1")).contains("\"RatingCont\":\"0\""));
        assertEquals("1", Ratings.rating(db, ApiServer.Form.parse("userid=5")));
        assertTrue(Ratings.rating(db, ApiServer.Form.parse("myid=5&mypass=secret1&userid=5")).startsWith("{"));
        raw.banned = 1;
        assertEquals("2", Ratings.rating(db, ApiServer.Form.parse("userid=5")));
        assertEquals("0", Ratings.rating(db, ApiServer.Form.parse("userid=9")));
    }
}
