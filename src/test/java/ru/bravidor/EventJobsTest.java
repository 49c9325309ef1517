/*
 * Checks the notifications ("events") screen: events are stored through api.Events, then the
 * drawer counter, the screen each card opens with its extras, paging and clearing are checked.
 * users() must run before any Events call, because those calls need the two account ids.
 */
package ru.bravidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;

import api.Db;
import api.Events;

public class EventJobsTest extends AppRun {
    Db.Account anna, boris;

    /**
     * anna is a client (type 1) and boris a master with a filled profile, so his name card can
     * open a profile.
     */
    void users() {
        anna = account("anna", 1);
        boris = master("boris", 2);
    }

    /** Taps a card by its text; true if it opened `screen` with these extras. */
    boolean opens(String card, Class<?> screen, Object... extras) {
        // Taps, reads the new top's extras and compares them, then goes back so the next card can
        // be tapped from the same list.
        phone.click(card);
        Bundle b = phone.top().getIntent().getExtras();
        boolean ok = phone.top().getClass() == screen;
        // Extras come as key, value pairs, compared as strings so that an int 7 matches either
        // type. For example, ("SelectOffer", 7, "OfferUserID", 1) checks i = 0 and then i = 2.
        for (int i = 0; i < extras.length; i += 2) ok &= String.valueOf(extras[i + 1]).equals(String.valueOf(b.get((String) extras[i])));
        phone.back();
        return ok;
    }

    @Test
    public void eachEventTypeOpensItsOfferOrderRatingOrProfile() {
        users();
        // Five events addressed to anna give the "+5" on the drawer below.
        Events.offerComment(server.db, anna.id, boris.id, 7, anna.id, "Сколько стоит?");
        Events.chosenAsPerformer(server.db, anna.id, boris.id, 8);
        Events.youChosePerformer(server.db, anna.id, boris.id, 9);
        Events.feedback(server.db, anna.id, boris.id, "Спасибо");
        Events.orderComment(server.db, anna.id, boris.id, 10, boris.id, "Согласен");
        signIn("anna", "secret1");
        assertTrue(shows("Уведомления +5"));
        phone.click("toeventsnav");
        assertEquals(events.class, phone.top().getClass());

        // OfferUserID carries the offer-owner argument passed to offerComment, here anna.id.
        assertTrue(opens("Прокомментировал ваше предложение.", FullOffer.class, "SelectOffer", 7, "OfferUserID", anna.id));
        assertTrue(opens("Пользователь boris выбрал вас в качестве исполнителя заказа. Пожалуйста, не забудьте оставить отзыв.",
                FullOrder.class, "SelectOrder", 8, "OrderUserID", boris.id));
        assertTrue(opens("Вы выбрали пользователя boris в качестве исполнителя вашего заказа. Пожалуйста, не забудьте оставить отзыв.",
                FullOrder.class, "SelectOrder", 9, "OrderUserID", anna.id));
        assertTrue(opens("Пользователь boris оставил вам новый отзыв.", rating.class, "SelectUser", anna.id, "SelectUserNick", "anna"));
        assertTrue(opens("Ответил на ваш комментарий.", FullOrder.class, "SelectOrder", 10, "OrderUserID", boris.id));
        // The card headed by the sender's name opens his profile.
        assertTrue(opens("Имя boris", profile.class, "SelectUser", boris.id, "SelectUserNick", "boris"));

        // A fresh sign-in after viewing the list shows no count, so opening the screen marked them
        // seen.
        phoneOf("anna"); // all seen
        assertEquals("Уведомления", text("naveventtext"));
    }

    @Test
    public void pagingThenClearAll() {
        users();
        // There are 35 events for anna and one for boris, which must survive her clearing.
        for (int i = 1; i <= 35; i++) Events.orderComment(server.db, anna.id, boris.id, i, anna.id, "c" + i);
        Events.orderComment(server.db, boris.id, anna.id, 1, anna.id, "not anna's");
        signIn("anna", "secret1");
        phone.click("toeventsnav");
        // Splitting on a phrase yields one more piece than it has occurrences, hence the minus
        // one. The first page holds 30.
        assertEquals(30, phone.dump().split("Прокомментировал ваш заказ").length - 1);
        // Scrolling to the end loads the remaining 5.
        phone.scroll("ScrollEvents", -1);
        assertEquals(35, phone.dump().split("Прокомментировал ваш заказ").length - 1);

        phone.click("EventsRemove");
        phone.click("Подтвердить");
        assertTrue(shows("Нет уведомлений!"));

        phoneOf("boris"); // only mine went
        assertEquals("Уведомления +1", text("naveventtext"));
    }
}
