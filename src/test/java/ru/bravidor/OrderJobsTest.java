package ru.bravidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import api.Db;
import api.Orders;

public class OrderJobsTest extends AppRun {

    private Orders.Order order(Db.Account owner, String name, int city, int spec) {
        Orders.Order o = new Orders.Order();
        o.id = server.db.orders.orders.size() + 1;
        o.userId = owner.id; o.name = name; o.text = "Текст заказа, длиной не меньше двадцати пяти знаков";
        o.city = city; o.spec = spec; o.price = "0";
        server.db.orders.orders.add(o);
        return o;
    }

    private Db.Account master(String login) {
        Db.Account a = account(login, 2);
        a.spec = "2"; a.about = "Сантехник"; a.service = "Ремонт"; a.address = "ул. Ленина, 1"; a.lat = "55.75"; a.lng = "37.61";
        return a;
    }

    /** Texts shown under a view, in screen order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private List<String> cards() {
        List<String> names = new ArrayList<>();
        for (String t : texts(phone.find("OrdersContPage"))) if (t.startsWith("Заказ №")) names.add(t);
        return names;
    }

    @Test
    public void ordersListPagesFiltersAndSearches() {
        Db.Account anna = account("anna", 1);
        for (int i = 1; i <= 35; i++) order(anna, "Заказ №" + i, i == 7 ? 1 : 60, 2);
        signIn("anna", "secret1");
        phone.menu("orders");
        assertEquals(orders.class, phone.top().getClass());
        List<String> shown = cards();
        assertEquals(30, shown.size());
        assertEquals("Заказ №35", shown.get(0));
        assertTrue(texts(phone.find("OrdersContPage")).contains("Бюджет не указан."));

        phone.scroll("ScrollOrders");
        assertEquals(35, cards().size());
        assertEquals("Заказ №1", cards().get(34));

        phone.menu("servicesparam");
        phone.select("Все города", "г. Александров");
        phone.click("Применить");
        assertEquals(List.of("Заказ №7"), cards());

        phone.menu("servicessearch");
        phone.type("Поиск...", "такого нет");
        phone.click("Искать");
        assertTrue(texts(phone.find("OrdersContPage")).contains("Нет заказов!"));
    }

    @Test
    public void newOrderChecksThenPhotosUploadedAndDeleted() throws Exception {
        account("anna", 1);
        signIn("anna", "secret1");
        phone.menu("orders");
        phone.click("NewOrder");
        phone.type("Название..", "Кран");
        phone.click("Отправить");
        assertEquals("Введено некорректное название!", toast());
        phone.type("Кран", "Починить кран");
        phone.type("Текст..", "Течёт кран на кухне, нужен мастер сегодня");
        phone.click("Отправить");
        assertEquals("Необходимо выбрать категорию!", toast());
        phone.select("Категория", "Сантехника");
        phone.click("Отправить");
        Orders.Order o = server.db.orders.orders.get(0);
        assertEquals("Починить кран", o.name);
        assertEquals(60, o.city);
        assertEquals(2, o.spec);

        File jpeg = new File(System.getProperty("java.io.tmpdir"), "order-photo.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        phone.click("Загрузить");
        phone.pick(jpeg);
        assertEquals(1, o.photos.size());
        assertNotNull(server.db.photos.get(o.photos.get(0).file));
        phone.click("Загрузить изображение");
        phone.pick(jpeg);
        assertEquals(2, o.photos.size());

        phone.click("Удалить");
        assertEquals(1, o.photos.size());
        assertNotNull(phone.find("Удалить"));
        phone.click("Продолжить");
        assertEquals(FullOrder.class, phone.top().getClass());
        assertEquals("Починить кран", ((TextView) phone.find("OrderName")).getText().toString());
    }
}
