package ru.bravidor;

import android.content.Context;
import android.content.SharedPreferences;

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

    /** Starts the app and signs in through the sign-in screen as a user would. */
    protected Phone signIn(String login, String pass) {
        phone.start(main.class);
        phone.type("FormForLogin", login);
        phone.type("FormForPass", pass);
        phone.click("Войти");
        return phone;
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
