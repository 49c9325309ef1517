/*
 * Drives the app on a Robolectric phone against the replacement web API that AppRun starts,
 * covering registration, sign-in, the redirect of masters with incomplete profiles, logout after a
 * password change on the server, the outdated-version screen, the about screen and a guest signing
 * in from it. Each test seeds accounts straight into the server's Db, then taps views by id or
 * visible text. It checks the toast, the activity on top and the "UserInfo" preferences.
 */
package ru.bravidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import api.Db;
import phone.Phone;

public class AccountJobsTest extends AppRun {

    /**
     * Name and password are fixed so that later sign-ins with "secret1" work. A null type or city
     * leaves that spinner untouched, which is how the refusal tests reach their messages.
     */
    private void fillReg(String type, String city, String login, String email, String phoneNo) {
        phone.start(main.class);
        phone.click("Регистрация");
        if (type != null) phone.select("UserTypeSel", type);
        if (city != null) phone.select("UserCity", city);
        phone.type("FormForUsername", login);
        phone.type("FormForName", "Анна");
        phone.type("FormForEmail", email);
        phone.type("FormForPass", "secret1");
        phone.type("FormForPhone", phoneNo);
        phone.click("AgreeTrue");
        phone.click("Зарегистрироваться");
    }

    @Test
    public void registersClientWhoThenSignsInWithTheEmail() {
        // An empty phone number is still accepted, as the success toast below shows.
        fillReg("Клиент", "г. Москва", "anna", "anna@example.org", "");
        assertEquals("Регистрация прошла успешно!", toast());
        assertEquals(signin.class, phone.top().getClass());
        // After registering, the sign-in form is prefilled with the email, which then works as the
        // login.
        assertEquals("anna@example.org", text("FormForLogin"));

        phone.type("FormForPass", "secret1");
        phone.click("Войти");
        assertEquals(main.class, phone.top().getClass());
        // The header joins the name typed in the form with the city chosen.
        assertEquals("Анна, г. Москва", text("UserAboutHead"));
    }

    @Test
    public void registrationRefusals() {
        // Only the login clashes here. The email differs, yet the same refusal that covers phone
        // and email duplicates comes back.
        account("anna", 1);
        fillReg("Клиент", "г. Москва", "anna", "other@example.org", "");
        assertEquals("Пользователь с таким логином, номером телефона или электронной почтой уже зарегистрирован!", toast());
        fillReg(null, "г. Москва", "boris", "boris@example.org", "");
        assertEquals("Необходимо выбрать тип аккаунта!", toast());
        // After a refusal the form stays open rather than moving on.
        assertEquals(reg.class, phone.top().getClass());
    }

    @Test
    public void signinWrongThenRightOpensMainTabs() {
        account("anna", 1);
        signIn("anna", "wrong1");
        assertEquals("Введен неправильный логин или пароль!", toast());
        android.app.Activity form = phone.top();
        assertEquals(signin.class, form.getClass());

        phone.type("FormForPass", "secret1");
        phone.click("Войти");
        assertTrue(form.isFinishing()); // back from main no longer leads to the filled-in form
        assertEquals(main.class, phone.top().getClass());
        // The id stored is the account's own id, and anna is the first account added to this
        // test's fresh Db.
        assertEquals(1, prefs().getInt("UserID", 0));
        TabLayout tabs = phone.top().findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertNotNull(((ViewPager) phone.top().findViewById(R.id.pager)).getAdapter());
        phone.back(); // no main without a user, nor a second sign-in form, is left below
        assertNull(phone.top());
    }

    @Test
    public void masterWithEmptyProfileIsSentToEditProfile() {
        // account() leaves the master's profile fields empty, unlike master(). Signing in
        // therefore lands on editprofile and sets the NeedWriteProfile flag to 1.
        account("ivan", 2);
        signIn("ivan", "secret1");
        assertEquals(editprofile.class, phone.top().getClass());
        assertEquals(1, prefs().getInt("NeedWriteProfile", 0));
    }

    @Test
    public void masterWhoseProfileLacksAFieldOnStartFillsItAndThenSeesTheTabs() {
        Db.Account boris = master("boris", 2);
        signIn("boris", "secret1");
        // The about field is blanked on the server after sign-in, so only the next start of main
        // can notice it.
        boris.about = "";
        phone = new Phone().start(main.class); // the app opened again, still signed in
        assertEquals(editprofile.class, phone.top().getClass());
        phone.click("DisFormForAbout");
        phone.type("Обо мне", "Чиню краны и трубы");
        phone.click("Отправить");
        // Back from the edit form returns to main, which now builds its tabs because the profile
        // is complete again.
        phone.back();
        assertEquals(main.class, phone.top().getClass());
        assertNotNull(((ViewPager) phone.top().findViewById(R.id.pager)).getAdapter());
    }

    @Test
    public void passwordChangedElsewhereLogsOut() {
        Db.Account a = account("anna", 1);
        signIn("anna", "secret1");
        assertEquals(main.class, phone.top().getClass());
        // The password is changed only on the server. The next authenticated request fails and
        // signs the phone out.
        a.pass = "changed1";
        phone.menu("about");
        assertEquals(signin.class, phone.top().getClass());
        // The default is -1, so 0 proves the key was written as 0 rather than removed.
        assertEquals(0, prefs().getInt("UserID", -1));
    }

    @Test
    public void outdatedVersionOpensUpdateScreen() {
        // The property makes the server's version reply mark this app as outdated. It is cleared
        // in finally so that later tests in the same JVM see a normal reply.
        System.setProperty("api.minVersion", "3.2");
        try {
            phone.start(main.class);
        } finally {
            System.clearProperty("api.minVersion");
        }
        assertEquals(update.class, phone.top().getClass());
    }

    @Test
    public void aboutOpensFromDrawerWithLinks() {
        account("anna", 1);
        signIn("anna", "secret1");
        phone.menu("about");
        assertEquals(about.class, phone.top().getClass());
        phone.click("siteLink");
        // Each entry of opened reads "action data", so the site link points at the server root.
        assertEquals("android.intent.action.VIEW " + server.url(), phone.opened.get(phone.opened.size() - 1));
        phone.click("topolice");
        assertTrue(phone.opened.get(phone.opened.size() - 1).endsWith("policy"));
    }

    @Test
    public void guestSigningInFromAboutComesBackSignedIn() {
        account("anna", 1);
        // As a guest, the test passes through the registration screen and then opens about from
        // the menu. There, UserToProfile leads to sign-in.
        phone.start(main.class);
        phone.click("Регистрация");
        phone.menu("about");
        phone.click("UserToProfile");
        phone.type("FormForLogin", "anna");
        phone.type("FormForPass", "secret1");
        phone.click("Войти");
        // Back from sign-in returns to about, which now shows the login in its header. The same
        // button then opens the profile.
        phone.back();
        assertEquals(about.class, phone.top().getClass());
        assertEquals("anna", text("UserNameHead"));
        phone.click("UserToProfile");
        assertEquals(profile.class, phone.top().getClass());
    }

    @Test
    public void registrationAsksForACityWhenTheCityListDidNotLoad() {
        // Without the version reply the city list never loads. The form refuses a missing city and
        // no account reaches the Db.
        server.routes.remove("api/AndroidAPI/version.php");
        fillReg("Клиент", null, "anna", "anna@example.org", "");
        assertEquals("Необходимо выбрать город!", toast());
        assertEquals(0, server.db.accounts.size());
    }
}
