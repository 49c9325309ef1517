package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The orders endpoints' rules, called as the server routes the app's posts. */
public class OrdersTest {
    Db db = new Db();
    static final String ORDER = "&OrderName=Починить+кран&OrderText=Течёт+кран+на+кухне,+нужен+мастер&OrderCity=60&OrderSpec=2&OrderPrice=";

    @Before public void accounts() {
        db.add("anna", "secret1", "Анна", "anna@example.org", "", 60, 1);
        db.add("ivan", "secret1", "Иван", "ivan@example.org", "+79000000002", 60, 2);
        db.add("boris", "secret1", "Борис", "boris@example.org", "", 60, 1);
    }

    static ApiServer.Form form(String body) { return ApiServer.Form.parse(body); }

    static String as(int id) { return "myid=" + id + "&mypass=secret1"; }

    @Test public void newOrderChecksOwnershipAndFivePhotos() {
        assertEquals("0", Orders.neworder(db, form("myid=1&mypass=wrong" + ORDER + "&OrderPageType=1")));
        assertEquals("0", Orders.neworder(db, form(as(1) + ORDER.replace("OrderSpec=2", "OrderSpec=0") + "&OrderPageType=1")));
        assertEquals("0", Orders.neworder(db, form(as(1) + ORDER.replace("OrderCity=60", "OrderCity=0") + "&OrderPageType=1")));
        assertEquals("0", Orders.neworder(db, form(as(1) + ORDER + "-5&OrderPageType=1")));
        assertEquals("1", Orders.neworder(db, form(as(1) + ORDER + "1500&OrderPageType=1")));
        Orders.Order o = db.orders.orders.get(0);
        assertEquals("1500", o.price);

        for (int i = 1; i <= 6; i++) {
            ApiServer.Form up = form("myid=1&OrderPageType=2&OrderID=1");
            up.files.put("file", new byte[] {(byte) i});
            assertEquals(i <= 5 ? String.valueOf(i) : "0", Orders.neworder(db, up));
        }
        assertTrue(Orders.loadphotos(db, form(as(1) + "&OrderID=1")).startsWith("{\"Photo0\":{\"PhotoCont\":\"order1_1.jpg\",\"PhotoID\":1}"));
        assertEquals("0", Orders.loadphotos(db, form(as(3) + "&OrderID=1")));
        assertEquals("0", Orders.neworder(db, form(as(3) + "&OrderID=1&PhotoID=1&OrderPageType=5")));
        assertEquals("1", Orders.neworder(db, form(as(1) + "&OrderID=1&OrderName=null&OrderText=null&OrderCity=0&PhotoID=1&OrderPageType=5")));
        assertEquals(4, o.photos.size());
        assertEquals(null, db.photos.get("order1_1.jpg"));

        assertEquals("0", Orders.neworder(db, form(as(3) + "&OrderID=1&OrderPageType=4")));
        assertEquals("0", Orders.neworder(db, form(as(1) + "&OrderID=1&OrderName=Кран&OrderText=коротко&OrderCity=60&OrderSpec=2&OrderPrice=&OrderPageType=3")));
        assertEquals("1", Orders.neworder(db, form(as(1) + "&OrderID=1&OrderPageType=4")));
        assertEquals(0, o.status);
        assertEquals("0", Orders.neworder(db, form(as(1) + "&OrderID=1" + ORDER + "&OrderPageType=3")));
    }

    @Test public void commentsCodesAndPerformerRules() {
        Orders.neworder(db, form(as(1) + ORDER + "&OrderPageType=1"));
        assertEquals("0", Orders.addcommorder(db, form("myid=2&mypass=bad&orderid=1&commtext=Сделаю&CommPageType=1")));
        assertEquals("2", Orders.addcommorder(db, form(as(2) + "&orderid=1&commtext=+ок+&CommPageType=1")));
        assertEquals("1", Orders.addcommorder(db, form(as(2) + "&orderid=9&commtext=Сделаю&CommPageType=1")));
        // Comment ids never read as the codes 1 and 2.
        assertEquals("3", Orders.addcommorder(db, form(as(2) + "&orderid=1&commtext=Сделаю&CommPageType=1")));
        assertEquals("4", Orders.addcommorder(db, form(as(3) + "&orderid=1&commtext=Я+тоже&CommPageType=1")));
        assertEquals("1", Orders.addcommorder(db, form(as(3) + "&commtext=Чужой&SelCommID=3&CommPageType=2")));
        assertEquals("3", Orders.addcommorder(db, form(as(2) + "&commtext=Сделаю+завтра&SelCommID=3&CommPageType=2")));
        assertEquals("Сделаю завтра", db.orders.orders.get(0).comms.get(0).text);

        assertEquals("1", Orders.selartist(db, form(as(2) + "&orderid=1&commid=3")));
        assertEquals("1", Orders.selartist(db, form(as(1) + "&orderid=1&commid=4")));
        assertEquals("2", Orders.selartist(db, form(as(1) + "&orderid=1&commid=3")));
        assertEquals("1", Orders.selartist(db, form(as(1) + "&orderid=1&commid=3")));
        String page = Orders.fullorder(db, form(as(2) + "&orderid=1"));
        assertTrue(page, page.contains("\"artist_id\":2,") && page.contains("\"status\":2,") && page.contains("\"Editable\":0,"));
        assertEquals("1", Orders.addcommorder(db, form(as(3) + "&orderid=1&SelCommID=4&CommPageType=3")));
        assertEquals("1", Orders.addcommorder(db, form(as(3) + "&orderid=1&commtext=Ещё&CommPageType=1")));
    }

    @Test public void pagesOfThirtyAndTenWithOneMore() {
        for (int i = 0; i < 31; i++) Orders.neworder(db, form(as(1) + ORDER.replace("OrderSpec=2", "OrderSpec=" + (i == 0 ? 3 : 2)) + "&OrderPageType=1"));
        String first = Orders.orders(db, form("myid=0&ordercity=0&orderspec=0&ordersort=0&orderstatus=1&searchtext="));
        assertTrue(first.contains("\"Order30\":{\"order_id\":1,") && first.startsWith("{\"Order0\":{\"order_id\":31,"));
        assertTrue(Orders.orders(db, form("ordersort=1&pagenum=2")).startsWith("{\"Order0\":{\"order_id\":31,"));
        assertEquals("1", Orders.orders(db, form("pagenum=3")));
        assertTrue(Orders.orders(db, form("orderspec=3&searchtext=%D0%BA%D0%A0%D0%B0%D0%BD")).matches("\\{\"Order0\":\\{\"order_id\":1,[^{]*\\}\\}"));
        assertEquals("1", Orders.orders(db, form("ordercity=1")));

        Orders.neworder(db, form(as(1) + "&OrderID=2&OrderPageType=4"));
        assertTrue(Orders.userunits(db, form("userid=1&UserUnitType=2&offstatus=0")).matches("\\{\"Order0\":\\{\"order_id\":2,[^{]*\\}\\}"));
        assertTrue(Offers.units(db, form("userid=1&UserUnitType=2&offstatus=1&pagenum=1")).contains("\"Order29\""));
        assertEquals("1", Orders.userunits(db, form("userid=3&UserUnitType=2&offstatus=1")));

        for (int i = 0; i < 12; i++) Orders.addcommorder(db, form(as(2) + "&orderid=1&commtext=Комментарий+" + i + "&CommPageType=1"));
        String page = Orders.fullorder(db, form("myid=0&orderid=1"));
        assertTrue(page, page.contains("\"comm_num\":12,") && page.contains("Comm10") && !page.contains("Comm11"));
        assertTrue(Orders.loadcomm(db, form("orderid=1&pagenum=2")).matches("\\{\"Comm0\":.*Комментарий 10.*\"Comm1\":.*Комментарий 11.*"));
        assertEquals("1", Orders.loadcomm(db, form("orderid=1&pagenum=3")));
    }
}
