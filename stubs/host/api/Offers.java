// Stand-in for the app's PHP web API: the services list and map (services.php, loadsrvs.php), offers
// (offers.php, loadoffers.php, newoffer.php, fulloffer.php), their comments (loadcomm.php,
// addcommoffer.php) and a user's offers (users/userunits.php, users/loaduserunits.php).
package api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

public class Offers {
    public static class Offer {
        public int id, user, city, spec, comments = 1, status = 1, photoId;
        public String name, text, photo = "";
        /** Times in ms; end 0 = always. */
        public long created, end;
        public boolean active() { return status == 1 && (end == 0 || end > System.currentTimeMillis()); }
    }

    public static class Comment {
        public int id, offer, user, to;
        public String text, date;
    }

    public static class Store {
        public final List<Offer> offers = new ArrayList<>();
        public final List<Comment> comments = new ArrayList<>();
        /** Comment ids start at 3: addcommoffer's codes 0-2 would collide. */
        int nextComment = 3;
    }

    static final long HOUR = 3600_000L, THREE_DAYS = 72 * HOUR;
    /** OfferTime 1..13 in hours: Час … Год; 13 (Всегда) has no end. */
    static final int[] HOURS = {0, 1, 24, 72, 120, 168, 336, 504, 720, 2160, 3600, 4380, 8760, 0};

    static void register(Map<String, BiFunction<Db, ApiServer.Form, String>> routes) {
        routes.put("api/AndroidAPI/services/services.php", Offers::services);
        routes.put("api/AndroidAPI/services/loadsrvs.php", Offers::services);
        routes.put("api/AndroidAPI/services/offers.php", Offers::offers);
        routes.put("api/AndroidAPI/services/loadoffers.php", Offers::offers);
        routes.put("api/AndroidAPI/services/newoffer.php", Offers::newoffer);
        routes.put("api/AndroidAPI/services/fulloffer.php", Offers::fulloffer);
        routes.put("api/AndroidAPI/services/loadcomm.php", Offers::loadcomm);
        routes.put("api/AndroidAPI/services/addcommoffer.php", Offers::addcomm);
        routes.put("api/AndroidAPI/users/userunits.php", Offers::units);
        routes.put("api/AndroidAPI/users/loaduserunits.php", Offers::units);
    }

    /** UserUnitType 1 is offers, 2 orders. */
    static String units(Db db, ApiServer.Form f) {
        return f.num("UserUnitType") == 2 ? Orders.userunits(db, f) : userOffers(db, f);
    }

    /** A master or service whose profile is filled in, as signin.java asks of it. */
    static boolean listed(Db.Account a) {
        return a.type > 1 && !a.spec.equals("0") && !a.about.isEmpty() && !a.service.isEmpty()
                && !a.address.isEmpty() && num(a.lat) != null && num(a.lng) != null;
    }

    /** ServPageType 1: the services list, 30 a page; 2: map points, all at once. */
    static String services(Db db, ApiServer.Form f) {
        int city = f.num("servcity"), spec = f.num("servspec"), type = f.num("servtype"), sort = f.num("servsort");
        String text = f.get("searchtext").toLowerCase();
        Double lat = num(f.get("mylatnow")), lng = num(f.get("mylongnow"));
        List<Db.Account> found = new ArrayList<>();
        for (Db.Account a : db.accounts)
            if (listed(a) && (spec == 0 || a.spec.equals("" + spec)) && (type == 0 || a.type == type + 1)
                    && (city == 254 ? lat != null && lng != null && km(lat, lng, num(a.lat), num(a.lng)) <= 50
                        : city < 2 || city == 255 || a.city == city - 1)
                    && (a.name + " " + a.login + " " + a.service + " " + a.about).toLowerCase().contains(text))
                found.add(a);
        if (f.num("ServPageType") == 2) {
            Json out = new Json();
            for (int i = 0; i < found.size(); i++) {
                Db.Account a = found.get(i);
                out.put("Service" + i, new Json().put("ServID", a.id).put("ServName", a.name).put("ServNick", a.login)
                        .put("ServLat", a.lat).put("ServLong", a.lng));
            }
            return found.isEmpty() ? "1" : out.toString();
        }
        Comparator<Db.Account> by = sort < 2 ? Comparator.comparingInt(a -> a.good - a.bad) : Comparator.comparingInt(a -> a.id);
        found.sort(sort == 0 || sort == 2 ? by.reversed() : by);
        List<Json> rows = new ArrayList<>();
        for (Db.Account a : found)
            rows.add(new Json().put("ServID", a.id).put("ServName", a.name).put("ServNick", a.login)
                    .put("ServPhoto", a.photo).put("ServPhotoID", a.photoId).put("ServCity", a.city)
                    .put("ServAdress", a.address).put("ServType", a.type)
                    .put("GoodFeedbacks", a.good).put("BadFeedbacks", a.bad));
        return Json.str(Json.page(rows, f.num("pagenum"), 30, "Service", r -> r));
    }

    /** The offers tab: active offers by city (all-Russia ones too), spec, author type and text; 30 a page. */
    static String offers(Db db, ApiServer.Form f) {
        int city = f.num("offcity"), spec = f.num("offspec"), type = f.num("offtype"), sort = f.num("offsort");
        String text = f.get("searchtext").toLowerCase();
        boolean active = f.get("offstatus").equals("1");
        List<Offer> found = find(db, o -> o.active() == active && (city == 0 || city == 255 || o.city == 0 || o.city == city)
                && (spec == 0 || o.spec == spec) && (type == 0 || db.byId(o.user).type == type + 1)
                && (o.name + " " + o.text).toLowerCase().contains(text));
        // 0 new, 1 old; 2 ending soon, 3 ending late (no end counts as latest).
        Comparator<Offer> by = sort < 2 ? Comparator.comparingLong(o -> o.created) : Comparator.comparingLong(o -> o.end == 0 ? Long.MAX_VALUE : o.end);
        found.sort(sort == 0 || sort == 3 ? by.reversed() : by);
        return rows(db, found, sort > 1, f.num("pagenum"));
    }

    /** users/userunits.php, UserUnitType 1: one user's active (offstatus 1) or finished offers, newest first. */
    static String userOffers(Db db, ApiServer.Form f) {
        return rows(db, mine(db, f.num("userid"), f.get("offstatus").equals("1")), false, f.num("pagenum"));
    }

    /** A user's active or finished offers, newest first. */
    public static List<Offer> mine(Db db, int user, boolean active) {
        List<Offer> found = find(db, o -> o.user == user && o.active() == active);
        found.sort(Comparator.comparingLong((Offer o) -> o.created).reversed());
        return found;
    }

    static List<Offer> find(Db db, Predicate<Offer> p) {
        List<Offer> r = new ArrayList<>();
        for (Offer o : db.offers.offers) if (p.test(o)) r.add(o);
        return r;
    }

    /** Offer rows; OfferDate is the end ("0" = always) when ends were asked for, else the start. */
    static String rows(Db db, List<Offer> found, boolean ends, int pagenum) {
        List<Json> rows = new ArrayList<>();
        for (Offer o : found) {
            Db.Account a = db.byId(o.user);
            rows.add(new Json().put("OfferID", o.id).put("UserName", a.name).put("OfferName", o.name)
                    .put("UserPhoto", a.photoId > 0 ? a.photo : "").put("OfferUserID", a.id).put("UserType", a.type)
                    .put("OfferCity", o.city).put("OfferDate", !ends ? Db.date(o.created) : o.end == 0 ? "0" : Db.date(o.end)));
        }
        return Json.str(Json.page(rows, pagenum, 30, "Offer", r -> r));
    }

    /** Whether the account may post an offer: one every 3 days. */
    public static boolean canPost(Db.Account a) {
        return System.currentTimeMillis() - a.offerAt >= THREE_DAYS;
    }

    /** OfferPageType 1 create ("a": 3-day rule; the new id), 2 photo (multipart), 3 edit, 4 close, 5 delete the photo. */
    static String newoffer(Db db, ApiServer.Form f) {
        int kind = f.num("OfferPageType");
        Db.Account a = Accounts.auth(db, f);
        if (a == null) return "0";
        if (kind == 1) {
            // OfferCity: 1 all Russia, k+1 city k.
            int city = f.num("OfferCity") - 1, time = f.num("OfferTime");
            if (a.type < 2 || f.get("OfferName").trim().length() < 7 || f.get("OfferText").trim().length() < 25
                    || city < 0 || city > Db.CITIES.size() || time < 1 || time > 13) return "0";
            if (!canPost(a)) return "a";
            Offer o = new Offer();
            o.id = db.offers.offers.size() + 1;
            o.user = a.id; o.name = f.get("OfferName").trim(); o.text = f.get("OfferText").trim(); o.city = city;
            o.spec = f.num("OfferSpec"); o.comments = f.num("CommentOffer") == 1 ? 1 : 0;
            o.created = a.offerAt = System.currentTimeMillis();
            o.end = HOURS[time] == 0 ? 0 : o.created + HOURS[time] * HOUR;
            db.offers.offers.add(o);
            return "" + o.id;
        }
        Offer o = offer(db, f.num("OfferID"));
        if (o == null || o.user != a.id) return "0";
        if (kind == 2) {
            byte[] file = f.files.get("file");
            if (file == null || file.length == 0) return "0";
            Profiles.delPhoto(db, o.photoId);
            o.photo = "offer" + o.id + "-" + (db.profiles.photoFiles.size() + 1) + ".jpg";
            o.photoId = Profiles.addPhoto(db, o.photo, file);
        } else if (kind == 3) {
            // OfferCity is a city id here (its list has no "all Russia").
            int city = f.num("OfferCity");
            if (f.get("OfferName").trim().length() < 7 || f.get("OfferText").trim().length() < 25 || city < 1 || city > Db.CITIES.size()) return "0";
            o.name = f.get("OfferName").trim(); o.text = f.get("OfferText").trim(); o.city = city;
            o.spec = f.num("OfferSpec"); o.comments = f.num("CommentOffer") == 1 ? 1 : 0;
        } else if (kind == 4) {
            o.status = 0;
        } else if (kind == 5) {
            Profiles.delPhoto(db, o.photoId);
            o.photo = ""; o.photoId = 0;
        } else return "0";
        return "1";
    }

    static Offer offer(Db db, int id) { return id >= 1 && id <= db.offers.offers.size() ? db.offers.offers.get(id - 1) : null; }

    /** The offer page with its author and the first 10 comments (11 when more follow). */
    static String fulloffer(Db db, ApiServer.Form f) {
        Offer o = offer(db, f.num("offerid"));
        if (o == null) return "0";
        Db.Account a = db.byId(o.user), me = Accounts.auth(db, f);
        List<Comment> cs = comments(db, o);
        String first = Json.str(Json.page(commentRows(db, cs, me), 1, 10, "Comm", r -> r));
        return new Json().put("OfferID", o.id).put("UserNick", a.login).put("UserName", a.name).put("UserID", a.id)
                .put("UserPhoto", a.photoId > 0 ? a.photo : "").put("UserType", a.type)
                .put("OfferName", o.name).put("OfferText", o.text).put("OfferPhotoBody", o.photo).put("OfferPhotoID", o.photoId)
                .put("OfferCity", o.city).put("OfferCityName", o.city == 0 ? "Вся Россия" : Db.CITIES.get(o.city - 1))
                .put("OfferSpec", o.spec).put("ResComm", o.comments).put("CommNum", cs.size())
                .put("OfferStatus", o.active() ? 1 : 0).put("OfferDate", Db.date(o.created)).put("EndOffer", o.end == 0 ? "0" : Db.date(o.end))
                .put("Editable", me != null && me.id == o.user ? 1 : 0).put("GetFeedback", me != null && Ratings.left(db, 1, o.id, me.id) ? 1 : 0)
                .put("CommCont", first.equals("1") ? "0" : first).toString();
    }

    static List<Comment> comments(Db db, Offer o) {
        List<Comment> r = new ArrayList<>();
        for (Comment c : db.offers.comments) if (c.offer == o.id) r.add(c);
        return r;
    }

    static List<Json> commentRows(Db db, List<Comment> cs, Db.Account me) {
        List<Json> rows = new ArrayList<>();
        for (Comment c : cs) {
            Db.Account u = db.byId(c.user);
            rows.add(new Json().put("CommID", c.id).put("CommText", c.text).put("CommNick", u.login).put("CommName", u.name)
                    .put("CommUserID", u.id).put("CommPhoto", u.photoId > 0 ? u.photo : "").put("CommDate", c.date)
                    .put("Editable", me != null && me.id == u.id ? 1 : 0));
        }
        return rows;
    }

    /** Comment pages from 2 on, 10 a page. */
    static String loadcomm(Db db, ApiServer.Form f) {
        Offer o = offer(db, f.num("offerid"));
        return o == null ? "0" : Json.str(Json.page(commentRows(db, comments(db, o), Accounts.auth(db, f)), f.num("pagenum"), 10, "Comm", r -> r));
    }

    /** CommPageType 1 new (reply: its id), 2 edit, 3 delete; "0" not signed in, "1" refused, "2" too short. */
    static String addcomm(Db db, ApiServer.Form f) {
        Db.Account me = Accounts.auth(db, f);
        if (me == null) return "0";
        int kind = f.num("CommPageType");
        String text = f.get("commtext").trim();
        if (kind == 1) {
            Offer o = offer(db, f.num("offerid"));
            if (o == null || o.comments != 1 || !o.active()) return "1";
            if (text.length() < 3) return "2";
            Comment c = new Comment();
            c.id = db.offers.nextComment++; c.offer = o.id; c.user = me.id; c.to = f.num("commuser"); c.text = text; c.date = Db.now();
            db.offers.comments.add(c);
            Events.offerComment(db, o.user, me.id, o.id, o.user, text);
            if (c.to != o.user) Events.offerComment(db, c.to, me.id, o.id, o.user, text);
            return "" + c.id;
        }
        Comment c = null;
        for (Comment x : db.offers.comments) if (x.id == f.num("SelCommID")) c = x;
        if (c == null || c.user != me.id || kind != 2 && kind != 3) return "1";
        if (kind == 2) {
            if (text.length() < 3) return "2";
            c.text = text;
        } else db.offers.comments.remove(c);
        return "" + c.id;
    }

    static Double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }
}
