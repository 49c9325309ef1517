/*
 * Drives the app's order screens end to end against the test API server, whose database the tests
 * fill directly before signing in. It covers the orders list with paging, filter and search; new
 * orders with their checks and photos; the order page's slider, comments and menu; the owner's
 * edits, performer choice and closing; and the user's own order tabs. The order and comm helpers
 * write straight into server.db, so the app sees that data on its next request. Failures are made
 * by pointing SettingsController.linkServer at a closed local port or by swapping entries in
 * server.routes. Each test then restores them to show that the screen recovers.
 */
package ru.bravidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;

import org.junit.Test;

import api.ApiServer;
import api.Db;
import api.Orders;
import api.Profiles;

public class OrderJobsTest extends AppRun {

    /**
     * Adds an open order straight to the server's list. Its id is the list size plus one, so
     * orders added here get ids 1, 2, 3 in the order they are made. The price "0" is what the list
     * test expects to be shown as "Бюджет не указан.".
     */
    private Orders.Order order(Db.Account owner, String name, int city, int spec) {
        Orders.Order o = new Orders.Order();
        o.id = server.db.orders.orders.size() + 1;
        o.userId = owner.id; o.name = name; o.text = "Текст заказа, длиной не меньше двадцати пяти знаков";
        o.city = city; o.spec = spec; o.price = "0";
        server.db.orders.orders.add(o);
        return o;
    }

    /**
     * Keeps only texts that start with "Заказ №", in the order the screen holds them. The count is
     * therefore of cards named that way, and other labels on the page are ignored.
     */
    private List<String> cards() {
        List<String> names = new ArrayList<>();
        for (String t : texts(phone.find("OrdersContPage"))) if (t.startsWith("Заказ №")) names.add(t);
        return names;
    }

    @Test
    public void ordersListPagesFiltersAndSearches() {
        Db.Account anna = account("anna", 1);
        // Makes 35 orders with the same spec. Only №7 is in city 1 and the rest are in city 60, so
        // a city filter can single it out.
        for (int i = 1; i <= 35; i++) order(anna, "Заказ №" + i, i == 7 ? 1 : 60, 2);
        signIn("anna", "secret1");
        phone.menu("orders");
        assertEquals(orders.class, phone.top().getClass());
        List<String> shown = cards();
        // The first page holds 30 cards, newest first, so №35 leads and №1 to №5 wait for the next
        // page.
        assertEquals(30, shown.size());
        assertEquals("Заказ №35", shown.get(0));
        assertTrue(texts(phone.find("OrdersContPage")).contains("Бюджет не указан."));

        phone.scroll("ScrollOrders");
        // One scroll fetches the remaining five, and №1, the oldest, ends the list at index 34.
        assertEquals(35, cards().size());
        assertEquals("Заказ №1", cards().get(34));

        phone.menu("servicesparam");
        // City 1 is listed as "г. Александров", so only №7 stays after the filter is applied.
        phone.select("Все города", "г. Александров");
        phone.click("Применить");
        assertEquals(List.of("Заказ №7"), cards());

        phone.menu("servicessearch");
        phone.type("Поиск...", "такого нет");
        phone.click("Искать");
        // A search with no match replaces the cards with the empty-list message.
        assertTrue(texts(phone.find("OrdersContPage")).contains("Нет заказов!"));
    }

    @Test
    public void scrollLoadingRetriesAfterNetworkError() {
        Db.Account anna = account("anna", 1);
        for (int i = 1; i <= 35; i++) order(anna, "Заказ №" + i, 60, 2);
        signIn("anna", "secret1");
        phone.menu("orders");
        // Port 1 on the local host refuses the connection, so the next page request fails.
        SettingsController.linkServer = "http://127.0.0.1:1/"; // no network
        phone.scroll("ScrollOrders");
        // The failed page adds nothing. The second scroll, made after the address is restored,
        // must ask again and load the last five, so a failure must not mark the page as done.
        assertEquals(30, cards().size());
        SettingsController.linkServer = server.url();
        phone.scroll("ScrollOrders");
        assertEquals(35, cards().size());
    }

    @Test
    public void newOrderKeptWhenSendingFails() {
        account("anna", 1);
        signIn("anna", "secret1");
        phone.menu("orders");
        phone.click("NewOrder");
        phone.type("Название..", "Починить кран");
        phone.type("Текст..", "Течёт кран на кухне, нужен мастер сегодня");
        phone.select("Категория", "Сантехника");
        SettingsController.linkServer = "http://127.0.0.1:1/"; // no network
        phone.click("Отправить");
        // Only the error toast shows. The text and category are not typed again below, so
        // reopening NewOrder must bring back what was entered.
        assertEquals("Ошибка системы!", toast());
        SettingsController.linkServer = server.url();
        phone.click("NewOrder");
        phone.click("Отправить");
        // "Пропустить" passes over the photo step, and the order page then shows the kept name and
        // category.
        phone.click("Пропустить");
        assertEquals(FullOrder.class, phone.top().getClass());
        assertEquals(List.of("Починить кран", "Сантехника"), List.of(text("OrderName"), text("SpecText")));
    }

    @Test
    public void newOrderChecksThenPhotosUploadedAndDeleted() throws Exception {
        account("anna", 1);
        signIn("anna", "secret1");
        phone.menu("orders");
        phone.click("NewOrder");
        phone.type("Название..", "Кран");
        phone.click("Отправить");
        // "Кран" is refused as a name, and the category check comes only after the name and text
        // pass.
        assertEquals("Введено некорректное название!", toast());
        // The field is found by its current text, which is the rejected name.
        phone.type("Кран", "Починить кран");
        phone.type("Текст..", "Течёт кран на кухне, нужен мастер сегодня");
        phone.click("Отправить");
        assertEquals("Необходимо выбрать категорию!", toast());
        phone.select("Категория", "Сантехника");
        phone.click("Отправить");

        // A 64 by 48 JPEG with all pixels at their default value, written to the temp directory,
        // serves as the picked photo.
        File jpeg = new File(System.getProperty("java.io.tmpdir"), "order-photo.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        phone.click("Загрузить");
        phone.pick(jpeg);
        assertEquals(1, photoRows());
        // The second photo is added from the dialog's own "Загрузить изображение" button. Each
        // photo row carries one "Удалить", which photoRows counts.
        phone.click("Загрузить изображение");
        phone.pick(jpeg);
        assertEquals(2, photoRows());

        phone.click("Удалить");
        assertEquals(1, photoRows());
        phone.click("Продолжить");
        assertEquals(FullOrder.class, phone.top().getClass());
        // Only one of the two uploads remains after the delete, so the slider must hold exactly
        // one picture.
        assertEquals(List.of("Починить кран", "Сантехника", "г. Москва"), List.of(text("OrderName"), text("SpecText"), text("CityText")));
        assertEquals(1, slides());

        // A second new order from the same orders screen gets its photo too.
        phone.back();
        // The same orders screen is reused, and the photo must attach to the new order rather than
        // the first one.
        phone.click("NewOrder");
        phone.type("Название..", "Заменить смеситель");
        phone.type("Текст..", "Нужен новый смеситель в ванной, свой есть");
        phone.select("Категория", "Сантехника");
        phone.click("Отправить");
        phone.click("Загрузить");
        phone.pick(jpeg);
        assertEquals(1, photoRows());
        phone.click("Продолжить");
        assertEquals("Заменить смеситель", text("OrderName"));
        assertEquals(1, slides());
    }

    /** The photos listed in the new order's photo dialog (each has its "Удалить"). */
    private long photoRows() { return texts(phone.window()).stream().filter("Удалить"::equals).count(); }

    /** The pictures in the order page's slider. */
    private int slides() {
        // The slider view's first child is the ViewPager, and its adapter count is the number of
        // pictures.
        return ((androidx.viewpager.widget.ViewPager) ((android.view.ViewGroup) phone.find("slider")).getChildAt(0)).getAdapter().getCount();
    }

    /**
     * Comment ids start at 100 and grow with the order's comment count, so 11 comments on one
     * order get ids 100 to 110.
     */
    private Orders.Comm comm(Orders.Order o, Db.Account author, String text) {
        Orders.Comm c = new Orders.Comm();
        c.id = 100 + o.comms.size();
        c.userId = author.id; c.text = text;
        o.comms.add(c);
        return c;
    }

    /**
     * Every account in these tests uses the password "secret1". The order is opened by clicking
     * its card's name in the orders list.
     */
    private void openOrder(String login, String name) {
        signIn(login, "secret1");
        phone.menu("orders");
        phone.click(name);
        assertEquals(FullOrder.class, phone.top().getClass());
    }

    private List<String> page() { return texts(phone.find("FullOrderPage")); }

    @Test
    public void orderPageSliderCommentsAndMenu() throws Exception {
        Db.Account anna = account("anna", 1), boris = account("boris", 1);
        master("ivan", 2);
        Orders.Order o = order(anna, "Заказ с фото", 60, 2);
        for (int i = 1; i <= 2; i++) {
            Orders.Photo p = new Orders.Photo();
            p.file = "p" + i + ".png";
            // Both photos are stored through Profiles.addPhoto with the same picture bytes. The
            // returned id goes into the order so that the zoom screen's extra can be checked
            // against it.
            p.id = Profiles.addPhoto(server.db, p.file, java.nio.file.Files.readAllBytes(picture().toPath()));
            o.photos.add(p);
        }
        for (int i = 1; i <= 11; i++) comm(o, boris, "Комментарий " + i);
        openOrder("ivan", "Заказ с фото");

        // Tapping the slider opens ZoomPhoto with the first photo's id in the "SelectPhotoID"
        // extra.
        phone.click("iv_auto_image_slider");
        assertEquals(ZoomPhoto.class, phone.top().getClass());
        assertEquals(o.photos.get(0).id, phone.top().getIntent().getIntExtra("SelectPhotoID", 0));
        phone.back();

        // With 11 comments the page first shows 10, and the 11th arrives only after scrolling.
        assertTrue(page().contains("Комментарий 10"));
        assertTrue(!page().contains("Комментарий 11"));
        phone.scroll("ScrollFullOrder");
        assertTrue(page().contains("Комментарий 11"));

        phone.click("Ответить");
        // The reply button prefills the form with text that the test reads back and appends to.
        // The posted comment then shows as "Имя boris, сделаю за 2000".
        phone.type("FormForComment", text("FormForComment") + "сделаю за 2000");
        phone.click("SendNewComm");
        assertTrue(page().contains("Имя boris, сделаю за 2000"));
        phone.type("FormForComment", "Могу и завтра");
        phone.click("SendNewComm");
        assertTrue(page().contains("Могу и завтра"));

        phone.click("Изменить");
        // The edit field is found by the reply's current text.
        phone.type("Имя boris, сделаю за 2000", "Сделаю за 1800");
        phone.click("Сохранить");
        phone.scroll("ScrollFullOrder");
        assertTrue(page().contains("Сделаю за 1800"));
        phone.click("Удалить");
        phone.click("Подтвердить");
        assertTrue(!page().contains("Сделаю за 1800"));

        phone.menu("copylink");
        assertEquals("Скопировано", toast());

        // boris was answered once: the plain comment after the reply is no reply to him.
        phoneOf("boris");
        phone.click("toeventsnav");
        // Splitting the dump on the phrase and subtracting one counts how often it appears. boris
        // must see one reply event, even though the reply was later edited and deleted.
        assertEquals(1, phone.dump().split("Ответил на ваш комментарий.").length - 1);
    }

    @Test
    public void orderPageLoadsAfterFailedVersionCheckAndRetriesAFailedCommentPage() {
        Db.Account anna = account("anna", 1), boris = account("boris", 1);
        Orders.Order o = order(anna, "Заказ без ответа", 60, 2);
        for (int i = 1; i <= 11; i++) comm(o, boris, "Комментарий " + i);
        signIn("anna", "secret1");
        phone.menu("orders");
        // The original version handler is kept so that it can be put back once the helper has
        // opened the order and checked its name.
        BiFunction<Db, ApiServer.Form, String> version = server.routes.get("api/AndroidAPI/version.php");
        openWhileTheVersionCheckFails("Заказ без ответа", () -> assertEquals("Заказ без ответа", text("OrderName")));
        server.routes.put("api/AndroidAPI/version.php", version);

        // Removing the comment-page route makes the scroll's request fail. The 11th comment stays
        // absent until the route is restored and a second scroll asks again.
        BiFunction<Db, ApiServer.Form, String> loadcomm = server.routes.remove("api/AndroidAPI/orders/loadcomm.php");
        phone.scroll("ScrollFullOrder");
        assertTrue(!page().contains("Комментарий 11"));
        server.routes.put("api/AndroidAPI/orders/loadcomm.php", loadcomm);
        phone.scroll("ScrollFullOrder");
        assertTrue(page().contains("Комментарий 11"));
    }

    @Test
    public void ownerEditsChoosesPerformerAndCloses() throws Exception {
        Db.Account anna = account("anna", 1), ivan = master("ivan", 2);
        // ivan's comment gives the owner a candidate to pick with "Выбрать исполнителя".
        comm(order(anna, "Первый заказ", 60, 2), ivan, "Сделаю за 1500");
        order(anna, "Второй заказ", 60, 1);
        openOrder("anna", "Первый заказ");

        phone.click("Редактировать");
        phone.type("Первый заказ", "Полки + зеркало");
        // The new name and text carry "+" and "&", which have meaning in form-encoded bodies. The
        // assertion checks that they come back unchanged.
        phone.type("Текст заказа, длиной не меньше двадцати пяти знаков", "A & B: повесить полки и зеркало");
        phone.click("Сохранить");
        assertEquals(List.of("Полки + зеркало", "A & B: повесить полки и зеркало"), List.of(text("OrderName"), text("OrderText")));

        phone.click("Выбрать исполнителя");
        // After confirming, the page shows the performer status and closes the order to new
        // comments.
        phone.click("Подтвердить");
        assertEquals("Исполнитель успешно выбран!", toast());
        assertTrue(page().contains("Исполнитель найден"));
        assertTrue(page().contains("Заказ больше нельзя комментировать."));

        phone.back();
        phone.click("Второй заказ");
        // The second order has no performer, so closing it shows it as cancelled.
        phone.click("Закрыть заказ");
        phone.click("Подтвердить");
        assertTrue(page().contains("Заказ отменен"));

        phoneOf("ivan");
        phone.click("toeventsnav");
        // Choosing ivan put an event in his feed.
        assertTrue(shows("Пользователь anna выбрал вас в качестве исполнителя заказа."));
    }

    @Test
    public void usersOrdersInActiveAndFinishedTabs() {
        Db.Account anna = account("anna", 1);
        order(anna, "Открытый заказ", 60, 1);
        // Status 0 marks an order as closed and status 2 marks one with a chosen performer, and
        // both must land in the finished tab. The order left at its default status stays in the
        // active tab.
        order(anna, "Закрытый заказ", 60, 1).status = 0;
        Orders.Order performed = order(anna, "Заказ с исполнителем", 1, 1);
        performed.status = 2;
        order(account("boris", 1), "Чужой заказ", 60, 1);
        signIn("anna", "secret1");
        phone.click("UserToProfile");
        // The profile count "3" covers anna's three orders only; boris's order is not counted.
        assertEquals("3", text("ordersnum"));
        phone.click("orderscount");
        assertEquals("Ваши заказы", ((userunit) phone.top()).getSupportActionBar().getTitle());
        androidx.viewpager.widget.ViewPager pager = phone.top().findViewById(R.id.pager);
        // Child 0 of the pager is the active tab and child 1 is the finished tab.
        List<String> active = texts(pager.getChildAt(0)), finished = texts(pager.getChildAt(1));
        assertTrue(active.contains("Открытый заказ"));
        assertEquals(List.of(false, false, false), List.of(active.contains("Закрытый заказ"), active.contains("Чужой заказ"), finished.contains("Открытый заказ")));
        assertTrue(finished.contains("Закрытый заказ") && finished.contains("Заказ с исполнителем"));
        // A finished card's subtitle joins the order's date with its city, and city 1 is "г.
        // Александров".
        assertTrue(finished.contains(performed.date + ", г. Александров"));

        phone.click("Открытый заказ");
        assertEquals(FullOrder.class, phone.top().getClass());
        // The first order made has id 1, and that id is passed in the "SelectOrder" extra.
        assertEquals(1, phone.top().getIntent().getIntExtra("SelectOrder", 0));
    }

    @Test
    public void usersOrdersPageOutOfServerReachShowsTabsWithoutSpinner() {
        account("anna", 1);
        signIn("anna", "secret1");
        phone.click("UserToProfile");
        // The closed port makes the request for the user's orders fail.
        SettingsController.linkServer = "http://127.0.0.1:1/";
        phone.click("orderscount");
        androidx.viewpager.widget.ViewPager pager = phone.top().findViewById(R.id.pager);
        // The tabs are set up even though loading failed. The first tab's list must hold no
        // ProgressBar left spinning.
        assertNotNull(pager.getAdapter());
        assertEquals("Ошибка системы!", toast());
        ViewGroup list = pager.getChildAt(0).findViewById(R.id.OffersPageCont);
        for (int i = 0; i < list.getChildCount(); i++) assertFalse(list.getChildAt(i) instanceof ProgressBar);
    }
}
