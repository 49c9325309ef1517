// Stand-in for the app's PHP web API: the orders endpoints (orders/*.php) and the orders side of
// users/userunits.php and users/loaduserunits.php.
package api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class Orders {
    /** The orders area's data, kept in Db. */
    public static class Store {
        public final List<Order> orders = new ArrayList<>();
        /** Comment ids start at 3: addcommorder.php's replies 0, 1 and 2 are codes, any other is the new id. */
        int commSeq = 2;
    }

    public static class Order {
        /** status: 1 open, 2 performer chosen, 0 closed by the owner. */
        public int id, userId, city, spec, status = 1, artistId;
        public String name, text, price, date = Db.now();
        public final List<Photo> photos = new ArrayList<>();
        public final List<Comm> comms = new ArrayList<>();
    }

    public static class Photo { public int id; public String file; }

    public static class Comm {
        /** toUser: the user the comment answers (commuser), 0 for none. */
        public int id, userId, toUser;
        public String text, date = Db.now();
    }

    static void register(Map<String, BiFunction<Db, ApiServer.Form, String>> routes) {
        routes.put("api/AndroidAPI/orders/orders.php", Orders::orders);
        routes.put("api/AndroidAPI/orders/loadorders.php", Orders::orders);
        routes.put("api/AndroidAPI/orders/neworder.php", Orders::neworder);
        routes.put("api/AndroidAPI/orders/loadphotos.php", Orders::loadphotos);
        routes.put("api/AndroidAPI/orders/fullorder.php", Orders::fullorder);
        routes.put("api/AndroidAPI/orders/loadcomm.php", Orders::loadcomm);
        routes.put("api/AndroidAPI/orders/addcommorder.php", Orders::addcommorder);
        routes.put("api/AndroidAPI/orders/selartist.php", Orders::selartist);
    }

    /** Open orders, filtered (ordercity, orderspec, searchtext in name or text), ordersort 0 newest first; pages of 30. */
    static String orders(Db db, ApiServer.Form f) {
        String q = f.get("searchtext").trim().toLowerCase();
        List<Order> found = new ArrayList<>();
        for (Order o : db.orders.orders)
            if (o.status == 1 && (f.num("ordercity") == 0 || o.city == f.num("ordercity"))
                    && (f.num("orderspec") == 0 || o.spec == f.num("orderspec"))
                    && (q.isEmpty() || (o.name + "\n" + o.text).toLowerCase().contains(q)))
                found.add(o);
        if (f.num("ordersort") == 0) java.util.Collections.reverse(found);
        return Json.str(Json.page(found, f.num("pagenum"), 30, "Order", o -> row(db, o)));
    }

    /** The UserUnitType 2 list of users/userunits.php (Offers.units hands it here): one user's orders, offstatus 1 open, 0 the others; newest first. */
    public static String userunits(Db db, ApiServer.Form f) {
        List<Order> found = new ArrayList<>();
        for (Order o : db.orders.orders)
            if (o.userId == f.num("userid") && (o.status == 1) == f.get("offstatus").equals("1")) found.add(0, o);
        return Json.str(Json.page(found, f.num("pagenum"), 30, "Order", o -> row(db, o)));
    }

    /** neworder.php: OrderPageType 1 create, 2 photo upload (multipart), 3 edit, 4 close, 5 delete a photo. */
    static String neworder(Db db, ApiServer.Form f) {
        int type = f.num("OrderPageType");
        Db.Account a = Accounts.auth(db, f);
        if (a == null) return "0";
        if (type == 1) {
            Order o = new Order();
            if (!fill(o, f)) return "0";
            o.id = db.orders.orders.size() + 1;
            o.userId = a.id;
            db.orders.orders.add(o);
            return String.valueOf(o.id);
        }
        Order o = byId(db, f.num("OrderID"));
        if (o == null || o.userId != a.id || o.status != 1) return "0";
        if (type == 2) {
            byte[] file = f.files.get("file");
            if (file == null || file.length == 0 || o.photos.size() >= 5) return "0";
            Photo p = new Photo();
            p.file = "order" + o.id + "_" + (db.profiles.photoFiles.size() + 1) + ".jpg";
            p.id = Profiles.addPhoto(db, p.file, file);
            o.photos.add(p);
            return String.valueOf(p.id);
        }
        if (type == 3) return fill(o, f) ? "1" : "0";
        if (type == 4) { o.status = 0; return "1"; }
        if (type == 5) {
            for (Photo p : o.photos)
                if (p.id == f.num("PhotoID")) { o.photos.remove(p); Profiles.delPhoto(db, p.id); return "1"; }
        }
        return "0";
    }

    /** The form's checks (orders.java's, and a category for every order); on success the fields are set. */
    private static boolean fill(Order o, ApiServer.Form f) {
        String name = f.get("OrderName").trim(), text = f.get("OrderText").trim(), price = f.get("OrderPrice").trim();
        int city = f.num("OrderCity"), spec = f.num("OrderSpec");
        if (name.length() < 7 || text.length() < 25 || city < 1 || city > Db.CITIES.size() || spec < 1 || spec > 3
                || !price.matches("\\d{0,9}")) return false;
        o.name = name; o.text = text; o.city = city; o.spec = spec;
        o.price = price.isEmpty() ? "0" : String.valueOf(Integer.parseInt(price));
        return true;
    }

    /** The owner's photos of an order: "1" none, "0" not the owner's order. */
    static String loadphotos(Db db, ApiServer.Form f) {
        Db.Account a = Accounts.auth(db, f);
        Order o = byId(db, f.num("OrderID"));
        if (a == null || o == null || o.userId != a.id) return "0";
        return o.photos.isEmpty() ? "1" : photos(o).toString();
    }

    /** The order page, for anyone: "0" no such order, "1" its owner is banned; comments' first page of 10. */
    static String fullorder(Db db, ApiServer.Form f) {
        Order o = byId(db, f.num("orderid"));
        if (o == null) return "0";
        Db.Account owner = db.byId(o.userId), me = Accounts.auth(db, f);
        if (owner.blocked()) return "1";
        int my = me == null ? 0 : me.id;
        // CommCont: the comments' JSON sent as a string, or "0" (FullOrder parses the string).
        String comms = o.comms.isEmpty() ? "0" : Json.str(Json.page(o.comms, 1, 10, "Comm", c -> comm(db, c, my)));
        // GetFeedback: 1 the performer rated the owner, 2 the owner rated the performer (3 both).
        int fb = (Ratings.left(db, 2, o.id, o.artistId) ? 1 : 0) + (Ratings.left(db, 3, o.id, o.userId) ? 2 : 0);
        return new Json().put("order_id", o.id).put("user_type", owner.type).put("artist_id", o.artistId).put("GetFeedback", fb)
                .put("user_id", o.userId).put("user_nick", owner.login).put("user_name", owner.name).put("user_photo", owner.photo)
                .put("order_name", o.name).put("order_text", o.text).put("order_city", o.city)
                .put("order_city_name", Db.CITIES.get(o.city - 1)).put("order_spec", o.spec).put("comm_num", o.comms.size())
                .put("status", o.status).put("order_date", o.date).put("order_price", o.price)
                .put("Editable", my == o.userId && o.status == 1 ? 1 : 0).put("CommCont", comms)
                .put("OrderPhoto", o.photos.isEmpty() ? "0" : photos(o)).toString();
    }

    /** The next page (pagenum) of an order's comments: "1" none left. */
    static String loadcomm(Db db, ApiServer.Form f) {
        Order o = byId(db, f.num("orderid"));
        if (o == null) return "0";
        Db.Account me = Accounts.auth(db, f);
        return Json.str(Json.page(o.comms, f.num("pagenum"), 10, "Comm", c -> comm(db, c, me == null ? 0 : me.id)));
    }

    /** CommPageType 1 new (reply: its id), 2 edit, 3 delete (the author's own, while the order is open). */
    static String addcommorder(Db db, ApiServer.Form f) {
        Db.Account a = Accounts.auth(db, f);
        if (a == null) return "0";
        int type = f.num("CommPageType");
        String text = f.get("commtext").trim();
        if (type == 1) {
            Order o = byId(db, f.num("orderid"));
            if (o == null || o.status != 1) return "1";
            if (text.length() < 3) return "2";
            Comm c = new Comm();
            c.id = ++db.orders.commSeq;
            c.userId = a.id; c.toUser = f.num("commuser"); c.text = text;
            o.comms.add(c);
            Events.orderComment(db, o.userId, a.id, o.id, o.userId, text);
            if (c.toUser != o.userId) Events.orderComment(db, c.toUser, a.id, o.id, o.userId, text);
            return String.valueOf(c.id);
        }
        for (Order o : db.orders.orders)
            for (Comm c : o.comms)
                if (c.id == f.num("SelCommID") && c.userId == a.id && o.status == 1) {
                    if (type == 2) {
                        if (text.length() < 3) return "2";
                        c.text = text;
                    } else if (type == 3 && o.id == f.num("orderid")) o.comms.remove(c);
                    else return "1";
                    return String.valueOf(c.id);
                }
        return "1";
    }

    /** The owner picks the author of a comment (a master or a service, not himself) as performer of his open order. */
    static String selartist(Db db, ApiServer.Form f) {
        Db.Account a = Accounts.auth(db, f);
        if (a == null) return "0";
        Order o = byId(db, f.num("orderid"));
        if (o == null || o.userId != a.id || o.status != 1) return "1";
        for (Comm c : o.comms)
            if (c.id == f.num("commid") && c.userId != a.id && db.byId(c.userId).type > 1) {
                o.artistId = c.userId;
                o.status = 2;
                Events.chosenAsPerformer(db, c.userId, a.id, o.id);
                Events.youChosePerformer(db, a.id, c.userId, o.id);
                return "2";
            }
        return "1";
    }

    static Order byId(Db db, int id) {
        return id >= 1 && id <= db.orders.orders.size() ? db.orders.orders.get(id - 1) : null;
    }

    /** A list card, as orders.java and unitlist.java read it. */
    private static Json row(Db db, Order o) {
        Db.Account u = db.byId(o.userId);
        return new Json().put("order_id", o.id).put("user_name", u.name).put("order_name", o.name).put("user_photo", u.photo)
                .put("user_id", o.userId).put("order_price", o.price).put("order_city", o.city).put("OrderDate", o.date);
    }

    private static Json comm(Db db, Comm c, int my) {
        Db.Account u = db.byId(c.userId);
        return new Json().put("CommID", c.id).put("CommText", c.text).put("CommNick", u.login).put("CommName", u.name)
                .put("CommUserID", u.id).put("user_type", u.type).put("CommPhoto", u.photo).put("CommDate", c.date)
                .put("Editable", c.userId == my ? 1 : 0);
    }

    private static Json photos(Order o) {
        Json j = new Json();
        for (int i = 0; i < o.photos.size(); i++)
            j.put("Photo" + i, new Json().put("PhotoCont", o.photos.get(i).file).put("PhotoID", o.photos.get(i).id));
        return j;
    }
}
