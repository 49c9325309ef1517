package ru.bravidor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import api.ApiServer;
import api.Db;
import phone.Phone;

/** Each job test: a fresh web API replacement, the app pointed at it, a phone to start the app on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected ApiServer server;
    protected Phone phone = new Phone();

    @Before
    public void startServer() {
        server = ApiServer.start(0);
        SettingsController.linkServer = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Db.Account account(String login, int type) {
        return server.db.add(login, "secret1", "Имя " + login, login + "@example.org", "+7 900 000 00 0" + type, 60, type);
    }

    /** A master (2) or service (3) whose profile is filled in (else the app sends him to editprofile first). */
    protected Db.Account master(String login, int type) {
        Db.Account a = account(login, type);
        a.spec = "2"; a.about = "Чиню краны и трубы"; a.service = "Замена смесителей"; a.address = "ул. Тверская, 1";
        a.lat = "55.76"; a.lng = "37.61";
        return a;
    }

    /** A picture in the phone's gallery. */
    protected static File picture() throws Exception {
        File f = File.createTempFile("photo", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Whether the ZoomPhoto on top comes to show a picture this wide (Picasso loads it on its own threads). */
    protected boolean zoomShows(int width) {
        ZoomPhoto zoom = (ZoomPhoto) phone.top();
        for (int i = 0; i < 100; i++, phone.settle())
            if (zoom.FullItemIMG.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) zoom.FullItemIMG.getDrawable()).getBitmap().getWidth() == width) return true;
        return false;
    }

    /** The visible texts under a view, in screen order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Starts the app and signs in through the sign-in screen as a user would. */
    protected Phone signIn(String login, String pass) {
        phone.start(main.class);
        phone.type("FormForLogin", login);
        phone.type("FormForPass", pass);
        phone.click("Войти");
        return phone;
    }

    /** Another person's phone: its own prefs, signed in there. */
    protected void phoneOf(String login) { phoneOf(login, "secret1"); }

    protected void phoneOf(String login, String pass) {
        prefs().edit().clear().commit();
        phone = new Phone();
        signIn(login, pass);
    }

    /** A master's or service's page, as main's "Сервисы" tab lists him. */
    protected void openProfile(String login) {
        phone.click("Сервисы");
        phone.click("Имя " + login);
        assertEquals(profile.class, phone.top().getClass());
    }

    /** Opens a page by a tap with no reply to the version check, goes back, then opens it with a reply lacking its fields; check runs after each. */
    protected void openWhileTheVersionCheckFails(String tap, Runnable check) {
        server.routes.remove("api/AndroidAPI/version.php");
        phone.click(tap);
        check.run();
        phone.back();
        server.routes.put("api/AndroidAPI/version.php", (db, f) -> "{}");
        phone.click(tap);
        check.run();
    }

    protected String text(String view) { return ((TextView) phone.find(view)).getText().toString(); }

    /** Whether the current window shows a text starting so. */
    protected boolean shows(String text) { return phone.dump().contains("\"" + text); }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
