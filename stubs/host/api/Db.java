// Stand-in for the app's PHP web API: the data it keeps, in memory.
package api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.bravidor.SettingsController;

public class Db {
    /** City id k is entry k-1 of the app's own list; 0 is none. */
    public static final List<String> CITIES = SettingsController.getCityListOld();

    public static class Account {
        public int id, city, type, photoId, banned, newEvents, newMessages;
        public String login, pass, name, email, phone, cityName, lastDate;
        public String photo = "", spec = "0", about = "", service = "", address = "", lat = "", lng = "";
        public String showPhone = "1", getMessage = "1";
        /** Feedback counts (services.php's rating; api/Ratings recounts them), and when the last offer was posted (ms). */
        public int good, bad;
        public long offerAt;
        /** Banned 0 and 5 are the states that the app lets in. */
        public boolean blocked() { return banned != 0 && banned != 5; }
    }

    public final List<Account> accounts = new ArrayList<>();
    /** photos/<file> → bytes. */
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    public final Offers.Store offers = new Offers.Store();
    public final Profiles.Store profiles = new Profiles.Store();
    public final Orders.Store orders = new Orders.Store();
    public final Mail.Store mail = new Mail.Store();
    public final Events.Store events = new Events.Store();
    public final Ratings.Store ratings = new Ratings.Store();

    public Account add(String login, String pass, String name, String email, String phone, int city, int type) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.login = login; a.pass = pass; a.name = name; a.email = email; a.phone = phone; a.type = type;
        a.city = city >= 1 && city <= CITIES.size() ? city : 0;
        a.cityName = a.city > 0 ? CITIES.get(a.city - 1) : "";
        a.lastDate = now();
        accounts.add(a);
        return a;
    }

    public Account byId(int id) { return id >= 1 && id <= accounts.size() ? accounts.get(id - 1) : null; }

    /** By login or e-mail, ignoring case. */
    public Account byLogin(String s) {
        for (Account a : accounts) if (a.login.equalsIgnoreCase(s) || a.email.equalsIgnoreCase(s)) return a;
        return null;
    }

    public static String now() { return date(System.currentTimeMillis()); }

    public static String date(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }
}
