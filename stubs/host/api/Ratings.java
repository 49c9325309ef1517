// Stand-in for the app's PHP web API: feedback and a user's rating (users/rating.php, loadrating.php,
// newfeedback.php, editfeedback.php).
package api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class Ratings {
    public static class Feedback {
        /** type (partype): 1 on an offer, 2 performer → order owner, 3 owner → performer, 6 a reply (parent: the feedback answered). cont 1 good, 2 bad. */
        public int id, type, parent, from, to, cont;
        public boolean replied;
        public String text, date = Db.now();
        public long at = System.currentTimeMillis();
    }

    public static class Store {
        public final List<Feedback> feedbacks = new ArrayList<>();
    }

    /** "3": feedback to the same user within a day, or a second one on the same offer, order side or feedback. */
    static final long RECENT = 24 * 3600_000L;

    static void register(Map<String, BiFunction<Db, ApiServer.Form, String>> routes) {
        routes.put("api/AndroidAPI/users/rating.php", Ratings::rating);
        routes.put("api/AndroidAPI/users/loadrating.php", Ratings::loadrating);
        routes.put("api/AndroidAPI/users/newfeedback.php", Ratings::newfeedback);
        routes.put("api/AndroidAPI/users/editfeedback.php", Ratings::editfeedback);
    }

    /** Stores a feedback and recounts the rated user's good and bad ones (services.php and profile.php read them). */
    public static Feedback add(Db db, int type, int parent, Db.Account from, Db.Account to, int cont, String text) {
        Feedback x = new Feedback();
        x.id = db.ratings.feedbacks.size() + 1;
        x.type = type; x.parent = parent; x.from = from.id; x.to = to.id; x.cont = cont; x.text = text;
        db.ratings.feedbacks.add(x);
        recount(db, to);
        return x;
    }

    static void recount(Db db, Db.Account a) {
        a.good = a.bad = 0;
        for (Feedback x : db.ratings.feedbacks)
            if (x.to == a.id) { if (x.cont == 1) a.good++; else a.bad++; }
    }

    /** Whether from has left feedback of this type on this parent: fulloffer.php's and fullorder.php's GetFeedback. */
    public static boolean left(Db db, int type, int parent, int from) {
        for (Feedback x : db.ratings.feedbacks) if (x.type == type && x.parent == parent && x.from == from) return true;
        return false;
    }

    static Feedback byId(Db db, int id) { return id >= 1 && id <= db.ratings.feedbacks.size() ? db.ratings.feedbacks.get(id - 1) : null; }

    /** "0" no such user, "1" an executor's page not filled in (to others), "2" blocked; else the counts, positions and first 30 feedbacks. */
    static String rating(Db db, ApiServer.Form f) {
        Db.Account a = db.byId(f.num("userid")), me = Accounts.auth(db, f);
        if (a == null) return "0";
        if (a.blocked()) return "2";
        if (me != a && a.type > 1 && !Offers.listed(a)) return "1";
        String first = Json.str(Json.page(rows(db, a, me), 1, 30, "Feedback", r -> r));
        return new Json().put("GoodFeedbacks", a.good).put("BadFeedbacks", a.bad).put("RatingCont", first.equals("1") ? "0" : first)
                .put("UserCity", a.city).put("PosRus", position(db, a, false)).put("PosCity", position(db, a, true))
                .put("UserType", a.type).toString();
    }

    /** Pages from 2 on; "2" (the screen closes) for a user gone or blocked, "1" past the end. */
    static String loadrating(Db db, ApiServer.Form f) {
        Db.Account a = db.byId(f.num("userid"));
        if (a == null || a.blocked()) return "2";
        return Json.str(Json.page(rows(db, a, Accounts.auth(db, f)), f.num("pagenum"), 30, "Feedback", r -> r));
    }

    /** Place among listed masters and services (of the same city) by good minus bad feedback. */
    static int position(Db db, Db.Account a, boolean city) {
        int p = 1;
        for (Db.Account b : db.accounts)
            if (b != a && Offers.listed(b) && (!city || b.city == a.city) && b.good - b.bad > a.good - a.bad) p++;
        return p;
    }

    /** Feedback left for a, newest first. */
    static List<Json> rows(Db db, Db.Account a, Db.Account me) {
        List<Json> rows = new ArrayList<>();
        for (Feedback x : db.ratings.feedbacks) {
            if (x.to != a.id) continue;
            Db.Account u = db.byId(x.from);
            rows.add(0, new Json().put("fb_id", x.id).put("parent_type", x.type).put("parent_id", x.parent)
                    .put("parent_name", parentName(db, x)).put("userid", x.to).put("nick_from", u.login)
                    .put("photo_from", u.photoId > 0 ? u.photo : "").put("id_from", u.id).put("feedback_text", x.text)
                    .put("feedback_cont", x.cont).put("send_reply", x.replied ? 1 : 0)
                    .put("Editable", me != null && me.id == x.from ? 1 : 0).put("fb_status", 1).put("fb_date", x.date));
        }
        return rows;
    }

    static String parentName(Db db, Feedback x) {
        if (x.type == 1) return Offers.offer(db, x.parent).name;
        if (x.type == 6) return byId(db, x.parent).text;
        return Orders.byId(db, x.parent).name;
    }

    /** "0" not signed in, "1" not allowed (see target), "2" shorter than 10, "3" already left (RECENT); else "33". */
    static String newfeedback(Db db, ApiServer.Form f) {
        Db.Account me = Accounts.auth(db, f);
        if (me == null) return "0";
        int type = f.num("partype"), parent = f.num("parentid"), cont = f.num("feedcont");
        String text = f.get("feedtext").trim();
        Db.Account to = target(db, me, type, parent, f.num("userid"));
        if (to == null || cont < 1 || cont > 2) return "1";
        if (text.length() < 10) return "2";
        if (type == 6 ? byId(db, parent).replied : left(db, type, parent, me.id) || recent(db, me, to)) return "3";
        if (type == 6) byId(db, parent).replied = true;
        add(db, type, parent, me, to, cont, text);
        Events.feedback(db, to.id, me.id, text);
        return "33";
    }

    /**
     * Whom me may rate: 1 the author of an active offer (not his own); 2 and 3, once the owner has chosen
     * the performer (status 2), the performer the owner and the owner the performer; 6 the author of a
     * feedback left for me (not one about an order), whatever userid says (rating's later pages send 0).
     */
    static Db.Account target(Db db, Db.Account me, int type, int parent, int userid) {
        if (type == 1) {
            Offers.Offer o = Offers.offer(db, parent);
            return o != null && o.active() && o.user != me.id && o.user == userid ? db.byId(o.user) : null;
        }
        if (type == 2 || type == 3) {
            Orders.Order o = Orders.byId(db, parent);
            if (o == null || o.status != 2) return null;
            int from = type == 2 ? o.artistId : o.userId, to = type == 2 ? o.userId : o.artistId;
            return me.id == from && userid == to ? db.byId(to) : null;
        }
        Feedback x = type == 6 ? byId(db, parent) : null;
        return x != null && x.to == me.id && x.type != 2 && x.type != 3 ? db.byId(x.from) : null;
    }

    static boolean recent(Db db, Db.Account from, Db.Account to) {
        for (Feedback x : db.ratings.feedbacks)
            if (x.from == from.id && x.to == to.id && x.type != 6 && System.currentTimeMillis() - x.at < RECENT) return true;
        return false;
    }

    /** The author changes text and kind: "0" not signed in, "1" not his or a bad kind, "2" shorter than 10; else "33". */
    static String editfeedback(Db db, ApiServer.Form f) {
        Db.Account me = Accounts.auth(db, f);
        if (me == null) return "0";
        Feedback x = byId(db, f.num("parentid"));
        int cont = f.num("feedcont");
        String text = f.get("feedtext").trim();
        if (x == null || x.from != me.id || cont < 1 || cont > 2) return "1";
        if (text.length() < 10) return "2";
        x.text = text; x.cont = cont;
        recount(db, db.byId(x.to));
        return "33";
    }
}
