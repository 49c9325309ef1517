// Stand-in for the app's PHP web API: a user's events (users/events.php, users/loadevents.php).
// The endpoints that cause events call the add methods below.
package api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class Events {
    /** One event for user `to`, as events.java reads it; `from` is IDown, the user who caused it. */
    public static class Event {
        public int to, type, from, parentId, parentAuthorId, seen;
        public String text, date;
    }

    public static class Store {
        public final List<Event> list = new ArrayList<>();
    }

    static void register(Map<String, BiFunction<Db, ApiServer.Form, String>> routes) {
        routes.put("api/AndroidAPI/users/events.php", Events::events);
        routes.put("api/AndroidAPI/users/loadevents.php", Events::loadevents);
    }

    /** Type 1. Caller: the offer comment endpoint, for the offer's author (offerAuthorId) and, on a reply, for the
     *  author of the comment answered. The card opens the offer. */
    public static void offerComment(Db db, int toUserId, int commenterId, int offerId, int offerAuthorId, String text) {
        add(db, toUserId, 1, commenterId, offerId, offerAuthorId, text);
    }

    /** Type 2. Caller: the order endpoint that chooses a performer, for the performer (with type 3 for the owner). */
    public static void chosenAsPerformer(Db db, int performerId, int ownerId, int orderId) {
        add(db, performerId, 2, ownerId, orderId, ownerId, "");
    }

    /** Type 3. Caller: the order endpoint that chooses a performer, for the order's owner. */
    public static void youChosePerformer(Db db, int ownerId, int performerId, int orderId) {
        add(db, ownerId, 3, performerId, orderId, ownerId, "");
    }

    /** Type 4. Caller: the rating endpoint that leaves feedback, for the user rated. The card opens my ratings. */
    public static void feedback(Db db, int toUserId, int authorId, String text) {
        add(db, toUserId, 4, authorId, 0, 0, text);
    }

    /** Type 5. Caller: the order comment endpoint, for the order's owner (orderAuthorId) and, on a reply, for the
     *  author of the comment answered. The card opens the order. */
    public static void orderComment(Db db, int toUserId, int commenterId, int orderId, int orderAuthorId, String text) {
        add(db, toUserId, 5, commenterId, orderId, orderAuthorId, text);
    }

    private static void add(Db db, int to, int type, int from, int parentId, int parentAuthorId, String text) {
        if (to == from || db.byId(to) == null || db.byId(from) == null) return;
        Event e = new Event();
        e.to = to; e.type = type; e.from = from; e.parentId = parentId; e.parentAuthorId = parentAuthorId;
        e.text = text; e.date = Db.now();
        db.events.list.add(e);
        count(db, db.byId(to));
    }

    /** EventPageType 1: the first page, after which all of mine count as seen; 2: clear all of mine. */
    static String events(Db db, ApiServer.Form f) {
        Db.Account me = Accounts.auth(db, f);
        if (me == null) return "0";
        if (f.num("EventPageType") == 2) {
            db.events.list.removeIf(e -> e.to == me.id);
            count(db, me);
            return "33";
        }
        String page = Json.str(page(db, me, 1));
        for (Event e : db.events.list) if (e.to == me.id) e.seen = 1;
        count(db, me);
        return page;
    }

    static String loadevents(Db db, ApiServer.Form f) {
        Db.Account me = Accounts.auth(db, f);
        return me == null ? "0" : Json.str(page(db, me, f.num("pagenum")));
    }

    /** Mine, newest first. */
    static Json page(Db db, Db.Account me, int p) {
        List<Event> mine = new ArrayList<>();
        for (int i = db.events.list.size() - 1; i >= 0; i--) if (db.events.list.get(i).to == me.id) mine.add(db.events.list.get(i));
        return Json.page(mine, p, 30, "Event", e -> {
            Db.Account a = db.byId(e.from);
            return new Json().put("EventType", e.type).put("IDown", e.from).put("ParentId", e.parentId)
                    .put("ParentAuthorId", e.parentAuthorId).put("EvText", e.text).put("EventNick", a.login)
                    .put("EventName", a.name).put("EventPhoto", a.photo).put("EvDate", e.date);
        });
    }

    /** version.php's NewEvents: the events not yet seen in the list. */
    static void count(Db db, Db.Account a) {
        a.newEvents = (int) db.events.list.stream().filter(e -> e.to == a.id && e.seen == 0).count();
    }
}
