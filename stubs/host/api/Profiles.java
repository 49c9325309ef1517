// Stand-in for the app's PHP web API: a user's page, profile edits and the avatar (users/profile.php,
// editprofile.php, addphoto.php, delphoto.php, zoomphoto.php).
package api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class Profiles {
    /** Photos by id (ZoomPhoto asks for a file by id): id k is entry k-1, null once deleted. */
    public static class Store {
        final List<String> photoFiles = new ArrayList<>();
    }

    static void register(Map<String, BiFunction<Db, ApiServer.Form, String>> routes) {
        routes.put("api/AndroidAPI/users/profile.php", Profiles::profile);
        routes.put("api/AndroidAPI/users/editprofile.php", Profiles::edit);
        routes.put("api/AndroidAPI/users/addphoto.php", Profiles::addPhoto);
        routes.put("api/AndroidAPI/users/delphoto.php", Profiles::delPhoto);
        routes.put("api/AndroidAPI/users/zoomphoto.php", Profiles::zoomPhoto);
    }

    /** Stores a photo under photos/<file>; its id, which zoomphoto.php answers with the file. */
    public static int addPhoto(Db db, String file, byte[] jpeg) {
        db.photos.put(file, jpeg);
        db.profiles.photoFiles.add(file);
        return db.profiles.photoFiles.size();
    }

    public static void delPhoto(Db db, int id) {
        if (id < 1 || id > db.profiles.photoFiles.size() || db.profiles.photoFiles.get(id - 1) == null) return;
        db.photos.remove(db.profiles.photoFiles.set(id - 1, null));
    }

    /** "0" no such user, "1" an executor's page not filled in yet (shown to its owner only), "2" blocked. */
    static String profile(Db db, ApiServer.Form f) {
        Db.Account a = db.byId(f.num("userid"));
        if (a == null) return "0";
        if (a.blocked()) return "2";
        boolean own = Accounts.auth(db, f) == a;
        if (!own && a.type > 1 && !Offers.listed(a)) return "1";
        Json offers = firstOffers(db, a);
        return new Json().put("UserName", a.name).put("UserNick", a.login).put("UserEmail", own ? a.email : "")
                .put("UserPhone", own || a.showPhone.equals("1") ? a.phone : null).put("UserLastDate", a.lastDate)
                .put("UserCity", a.city).put("UserCityName", a.cityName).put("UserType", a.type)
                .put("UserAbout", a.about).put("UserPhoto", a.photo).put("UserPhotoID", a.photoId)
                .put("UserGetMessage", Integer.parseInt(a.getMessage)).put("UserShowPhone", Integer.parseInt(a.showPhone))
                .put("UserNumOrders", String.valueOf(numOrders(db, a))).put("UserNumDone", String.valueOf(numDone(db, a)))
                .put("UserNumOffers", String.valueOf(numOffers(db, a))).put("UserNumItems", "0")
                .put("GoodFeedbacks", a.good).put("BadFeedbacks", a.bad)
                .put("OfferItemCont", offers == null ? "0" : offers)
                .put("UserSpec", a.spec).put("UserService", a.service).put("UserAdress", a.address)
                .put("UserLat", a.lat).put("UserLong", a.lng).toString();
    }

    // The page's counts (feedback: Db.Account's good and bad, kept by api/Ratings). UserNumItems stays "0": the app has no items.
    static int numOrders(Db db, Db.Account a) { return (int) db.orders.orders.stream().filter(o -> o.userId == a.id).count(); }
    /** Orders that a was chosen to perform. */
    static int numDone(Db db, Db.Account a) { return (int) db.orders.orders.stream().filter(o -> o.artistId == a.id).count(); }
    static int numOffers(Db db, Db.Account a) { return Offers.mine(db, a.id, true).size(); }
    /** {"Offer0":{"OfferID":..,"OfferName":..},..}, the newest first, or null for none (sent as "0"). */
    static Json firstOffers(Db db, Db.Account a) {
        java.util.List<Offers.Offer> l = Offers.mine(db, a.id, true);
        Json j = new Json();
        for (int i = 0; i < Math.min(6, l.size()); i++) j.put("Offer" + i, new Json().put("OfferID", l.get(i).id).put("OfferName", l.get(i).name));
        return l.isEmpty() ? null : j;
    }

    /** editprofile.java's codes; oldpass (the stored password, or the typed old one for type 1) is the credential. */
    static String edit(Db db, ApiServer.Form f) {
        Db.Account a = db.byId(f.num("myid"));
        if (a == null) return "34";
        if (!Accounts.passOk(a, f, "oldpass")) return "0";
        switch (f.num("edittype")) {
            case 1: {
                String p = f.get("newpass");
                if (p.equals(a.pass)) return "1";
                if (p.length() < 6) return "2";
                a.pass = p;
                break;
            }
            case 2: {
                String login = f.get("userlogin").trim();
                if (!login.matches(Accounts.LOGIN)) return "5";
                Db.Account other = db.byLogin(login);
                if (other != null && other != a) return "6";
                a.login = login;
                break;
            }
            case 3:
                if (!Accounts.nameOk(f.get("username").trim())) return "7";
                a.name = f.get("username").trim();
                break;
            case 4:
                if (f.get("userabout").trim().length() < 10) return "9";
                a.about = f.get("userabout").trim();
                break;
            case 5:
                if (f.get("userservices").trim().length() < 10) return "10";
                a.service = f.get("userservices").trim();
                break;
            case 6: {
                int city = f.num("usercity");
                if (city < 1 || city > Db.CITIES.size()) return "4";
                a.city = city;
                a.cityName = Db.CITIES.get(city - 1);
                break;
            }
            case 7: {
                String email = f.get("useremail").trim();
                if (email.equalsIgnoreCase(a.email)) return "11";
                if (!email.matches(Accounts.EMAIL)) return "12";
                if (db.byLogin(email) != null) return "13";
                a.email = email;
                break;
            }
            case 8:
                if (!f.get("userspec").matches("[123]")) return "3";
                a.spec = f.get("userspec");
                break;
            case 9: {
                String phone = f.get("userphone").trim();
                if (!Accounts.phoneOk(phone, a.type)) return "8";
                a.phone = phone;
                break;
            }
            case 10: {
                String address = f.get("useradress").trim();
                if (address.length() <= 3) return "14";
                if (!coordinate(f.get("userlat"), 90) || !coordinate(f.get("userlong"), 180)) return "15";
                a.address = address;
                a.lat = f.get("userlat").trim();
                a.lng = f.get("userlong").trim();
                break;
            }
            case 11:
                if (!f.get("showmess").matches("[01]")) return "34";
                a.getMessage = f.get("showmess");
                break;
            case 12:
                if (!f.get("showcall").matches("[01]")) return "34";
                a.showPhone = f.get("showcall");
                break;
            default:
                return "34";
        }
        return "33";
    }

    private static boolean coordinate(String s, double max) {
        try { return Math.abs(Double.parseDouble(s.trim())) <= max; } catch (NumberFormatException e) { return false; }
    }

    /** The avatar (phototype 1), a JPEG or PNG. Replaces the old one. */
    static String addPhoto(Db db, ApiServer.Form f) {
        Db.Account a = Accounts.auth(db, f);
        byte[] img = f.files.get("file");
        if (a == null || f.num("phototype") != 1 || img == null || !image(img)) return "0";
        delPhoto(db, a.photoId);
        a.photo = "avatar" + a.id + "_" + (db.profiles.photoFiles.size() + 1) + ".jpg";
        a.photoId = addPhoto(db, a.photo, img);
        return new Json().put("UserPhoto", a.photo).put("UserPhotoID", a.photoId).toString();
    }

    private static boolean image(byte[] b) {
        return b.length > 3 && (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 || b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G');
    }

    static String delPhoto(Db db, ApiServer.Form f) {
        Db.Account a = Accounts.auth(db, f);
        if (a == null || f.num("deltype") != 1 || a.photoId == 0) return "0";
        delPhoto(db, a.photoId);
        a.photo = "";
        a.photoId = 0;
        return "1";
    }

    static String zoomPhoto(Db db, ApiServer.Form f) {
        int id = f.num("SelectPhotoID");
        String file = id >= 1 && id <= db.profiles.photoFiles.size() ? db.profiles.photoFiles.get(id - 1) : null;
        return file == null ? "0" : new Json().put("PhotoLink", file).toString();
    }
}
