// Stand-in for the app's PHP web API: the account endpoints reg.php, signin.php and version.php.
package api;

import java.util.Map;
import java.util.function.BiFunction;

public class Accounts {
    static void register(Map<String, BiFunction<Db, ApiServer.Form, String>> routes) {
        routes.put("api/AndroidAPI/reg.php", Accounts::reg);
        routes.put("api/AndroidAPI/signin.php", Accounts::signin);
        routes.put("api/AndroidAPI/version.php", Accounts::version);
    }

    /** Logins; signin.php gets the login raw (unencoded), so only characters that survive that are allowed. */
    static final String LOGIN = "[\\p{L}\\p{N}_.-]{3,30}", EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    static boolean nameOk(String name) { return name.length() >= 2 && name.length() <= 60; }

    /** The phone is optional for a client only (reg.java's hints). */
    static boolean phoneOk(String phone, int type) {
        String d = digits(phone);
        return phone.isEmpty() ? type <= 1 : phone.matches("\\+?[0-9 ()-]+") && d.length() >= 10 && d.length() <= 15;
    }

    /** reg.java's codes, in its order: 0 login, 1 name, 2 e-mail, 3 password, 4 phone, 5 taken; anything else is success. */
    static String reg(Db db, ApiServer.Form f) {
        String login = f.get("login").trim(), name = f.get("name").trim(), email = f.get("email").trim();
        String pass = f.get("pass"), phone = f.get("userphone").trim();
        int type = f.num("usertype");
        if (!login.matches(LOGIN)) return "0";
        if (!nameOk(name)) return "1";
        if (!email.matches(EMAIL)) return "2";
        if (pass.length() < 6) return "3";
        if (!phoneOk(phone, type)) return "4";
        for (Db.Account a : db.accounts)
            if (a.login.equalsIgnoreCase(login) || a.email.equalsIgnoreCase(email)
                    || !phone.isEmpty() && digits(a.phone).equals(digits(phone))) return "5";
        // The screen refuses type 0 itself; any other bad type is not one of reg.java's codes.
        if (type < 1 || type > 3) return "34";
        db.add(login, pass, name, email, phone, f.num("usercity"), type);
        return "33";
    }

    /** Login or e-mail + password. "1" (e-mail not confirmed) is never sent: there is no mail server here. */
    static String signin(Db db, ApiServer.Form f) {
        Db.Account a = db.byLogin(f.get("login"));
        if (a == null) a = db.byLogin(f.raw("login"));
        if (a == null || !passOk(a, f, "pass")) return "0";
        if (a.blocked()) return "2";
        a.lastDate = Db.now();
        return block(a).toString();
    }

    static String version(Db db, ApiServer.Form f) {
        if (older(f.get("version"), System.getProperty("api.minVersion", "3.1"))) return "2";
        if (!f.has("myid")) return new Json().put("status", 1).toString();
        Db.Account a = auth(db, f);
        if (a == null) return "0";
        a.lastDate = Db.now();
        return block(a).toString();
    }

    /** The account named by myid, if mypass is its password. */
    public static Db.Account auth(Db db, ApiServer.Form f) {
        Db.Account a = db.byId(f.num("myid"));
        return a != null && passOk(a, f, "mypass") ? a : null;
    }

    /** Callers send the password raw or URL-encoded, so either form matches. */
    static boolean passOk(Db.Account a, ApiServer.Form f, String key) {
        return a.pass.equals(f.get(key)) || a.pass.equals(f.raw(key));
    }

    /** The account as version.php (main, about, profile, TimeNotification) and signin.php reply it. */
    static Json block(Db.Account a) {
        return new Json().put("status", 0).put("Banned", a.banned)
                .put("UserID", a.id).put("UserName", a.name).put("UserNick", a.login).put("UserEmail", a.email)
                .put("UserPhone", a.phone).put("UserLastDate", a.lastDate)
                .put("UserCity", a.city).put("UserCityName", a.cityName).put("UserType", a.type)
                .put("UserPhoto", a.photo).put("UserPhotoID", a.photoId)
                .put("ShowPhone", a.showPhone).put("GetMessage", a.getMessage)
                .put("NewEvents", a.newEvents).put("NewMessages", a.newMessages)
                .put("UserSpec", a.spec).put("UserAbout", a.about).put("UserService", a.service)
                .put("UserAdress", a.address).put("UserLat", a.lat).put("UserLong", a.lng)
                .put("NewOfferCheck", Offers.canPost(a) ? 1 : 0);
    }

    private static String digits(String s) { return s.replaceAll("\\D", ""); }

    /** Dotted versions compared part by part as numbers. */
    static boolean older(String v, String min) {
        String[] a = v.split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = part(a, i), y = part(b, i);
            if (x != y) return x < y;
        }
        return false;
    }

    private static int part(String[] p, int i) {
        try { return i < p.length ? Integer.parseInt(p[i].trim()) : 0; } catch (NumberFormatException e) { return 0; }
    }
}
