// Stand-in for the app's PHP web API: messages and the black list (users/mail.php, users/loadmail.php).
package api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class Mail {
    /** One message. hideFrom/hideTo: the sender/the addressee cleared the dialog; get 1 = read, at getDate. */
    public static class Msg {
        public int id, from, to, hideFrom, hideTo, get;
        public String text, date, getDate = "0";
    }

    public static class Store {
        public final List<Msg> mails = new ArrayList<>();
        /** {my_id, user_id}: my_id blocked user_id. */
        public final List<int[]> bans = new ArrayList<>();
        int lastId;
    }

    static void register(Map<String, BiFunction<Db, ApiServer.Form, String>> routes) {
        routes.put("api/AndroidAPI/users/mail.php", Mail::mail);
        routes.put("api/AndroidAPI/users/loadmail.php", Mail::loadmail);
    }

    /** MailPageType 1 dialogs list, 2 one dialog (then read), 3 send, 4 clear the dialog for me, 5 block/unblock. */
    static String mail(Db db, ApiServer.Form f) {
        Db.Account me = Accounts.auth(db, f);
        if (me == null) return "0";
        int type = f.num("MailPageType");
        if (type == 1) return Json.str(dialogs(db, me, 1));
        Db.Account other = db.byId(f.num("SelectUserID"));
        // messages.java shows the error toast on a bare "1" for a dialog.
        if (other == null || other == me) return type == 2 ? "1" : "0";
        List<Msg> thread = thread(db, me, other);
        switch (type) {
            case 2: {
                Json bans = new Json();
                int n = 0;
                for (int[] b : db.mail.bans)
                    if (b[0] == me.id && b[1] == other.id || b[0] == other.id && b[1] == me.id)
                        bans.put("Black" + n++, new Json().put("my_id", b[0]).put("user_id", b[1]));
                Json list = Json.page(thread, 1, 30, "Mail", m -> mail(db, m));
                // Read once shown: this reply still shows them unread.
                for (Msg m : thread) if (m.to == me.id && m.get == 0) { m.get = 1; m.getDate = Db.now(); }
                count(db, me);
                return new Json().put("maillist", list == null ? "1" : list).put("banlist", n == 0 ? "0" : bans).toString();
            }
            case 3: {
                String text = f.get("messtext");
                if (text.trim().isEmpty()) return "1";
                if (banned(db, me, other)) return "3";
                if (banned(db, other, me)) return "4";
                Msg m = new Msg();
                m.id = ++db.mail.lastId; m.from = me.id; m.to = other.id; m.text = text; m.date = Db.now();
                db.mail.mails.add(m);
                count(db, other);
                return "33";
            }
            case 4:
                for (Msg m : thread) if (m.from == me.id) m.hideFrom = 1; else m.hideTo = 1;
                db.mail.mails.removeIf(m -> m.hideFrom == 1 && m.hideTo == 1);
                count(db, me);
                return "33";
            case 5:
                if (!db.mail.bans.removeIf(b -> b[0] == me.id && b[1] == other.id)) db.mail.bans.add(new int[] {me.id, other.id});
                return "33";
            default:
                return "0";
        }
    }

    /** Older pages (pagenum 2, 3, …) of the dialogs list (MailPageType 1) or of a dialog (2, bare Mail<k> keys). */
    static String loadmail(Db db, ApiServer.Form f) {
        Db.Account me = Accounts.auth(db, f);
        if (me == null) return "0";
        if (f.num("MailPageType") == 1) return Json.str(dialogs(db, me, f.num("pagenum")));
        Db.Account other = db.byId(f.num("SelectUserID"));
        return other == null ? "0" : Json.str(Json.page(thread(db, me, other), f.num("pagenum"), 30, "Mail", m -> mail(db, m)));
    }

    /** The last message I still see of each dialog, newest first. */
    static Json dialogs(Db db, Db.Account me, int page) {
        Map<Integer, Msg> last = new LinkedHashMap<>();
        for (int i = db.mail.mails.size() - 1; i >= 0; i--) {
            Msg m = db.mail.mails.get(i);
            if (seen(m, me.id)) last.putIfAbsent(m.from == me.id ? m.to : m.from, m);
        }
        return Json.page(new ArrayList<>(last.values()), page, 30, "Mail", m -> {
            Db.Account a = db.byId(m.from), b = db.byId(m.to);
            return new Json().put("IdMail", m.id).put("IdFrom", a.id).put("NickFrom", a.login).put("PhotoFrom", a.photo)
                    .put("IdTo", b.id).put("NickTo", b.login).put("PhotoTo", b.photo).put("LastText", m.text)
                    .put("HideFrom", m.hideFrom).put("HideTo", m.hideTo).put("LastGet", m.get).put("LastDate", m.date);
        });
    }

    static Json mail(Db db, Msg m) {
        Db.Account a = db.byId(m.from), b = db.byId(m.to);
        return new Json().put("mail_id", m.id).put("id_from", a.id).put("nick_from", a.login).put("photo_from", a.photo)
                .put("id_to", b.id).put("nick_to", b.login).put("photo_to", b.photo).put("mail_text", m.text)
                .put("hide_from", m.hideFrom).put("hide_to", m.hideTo).put("mail_get", m.get)
                .put("get_date", m.getDate).put("mail_date", m.date);
    }

    /** The messages between me and other that I still see, newest first. */
    static List<Msg> thread(Db db, Db.Account me, Db.Account other) {
        List<Msg> r = new ArrayList<>();
        for (int i = db.mail.mails.size() - 1; i >= 0; i--) {
            Msg m = db.mail.mails.get(i);
            if (seen(m, me.id) && (m.from == other.id || m.to == other.id)) r.add(m);
        }
        return r;
    }

    private static boolean seen(Msg m, int me) { return m.from == me && m.hideFrom == 0 || m.to == me && m.hideTo == 0; }

    private static boolean banned(Db db, Db.Account by, Db.Account who) {
        for (int[] b : db.mail.bans) if (b[0] == by.id && b[1] == who.id) return true;
        return false;
    }

    /** version.php's NewMessages: the unread messages to a, in dialogs it has not cleared. */
    static void count(Db db, Db.Account a) {
        a.newMessages = (int) db.mail.mails.stream().filter(m -> m.to == a.id && m.get == 0 && m.hideTo == 0).count();
    }
}
