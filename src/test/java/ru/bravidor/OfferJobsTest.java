package ru.bravidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import api.Db;

public class OfferJobsTest extends AppRun {

    /** A master (2) or service (3) with its profile filled in, so that it is listed. */
    private Db.Account service(String login, int type, String spec) {
        Db.Account a = account(login, type);
        a.spec = spec; a.about = "Ремонт и обслуживание"; a.service = "Выезд на дом"; a.address = "ул. Ленина, 1";
        a.lat = "55.75"; a.lng = "37.61";
        return a;
    }

    /** Texts in the named view that start with the prefix. */
    private int count(String in, String prefix) { return count(phone.find(in), prefix); }

    private static int count(View v, String prefix) {
        if (v.getVisibility() != View.VISIBLE) return 0;
        int n = v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix) ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), prefix);
        return n;
    }

    @Test
    public void servicesTabListsPagesFiltersSearchesAndOpensProfile() {
        for (int i = 0; i < 32; i++) service("srv" + (i < 10 ? "0" : "") + i, i % 2 == 0 ? 2 : 3, "1");
        account("anna", 1);
        signIn("anna", "secret1");
        phone.click("Сервисы");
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
        assertEquals(6, phone.top().getIntent().getIntExtra("SelectUser", 0));
        assertEquals("srv05", phone.top().getIntent().getStringExtra("SelectUserNick"));
    }
}
