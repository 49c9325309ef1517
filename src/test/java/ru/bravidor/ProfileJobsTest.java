/*
 * Checks the profile screens against the test API server. It covers the own page opened from the
 * drawer header and another user's page, whose call and message buttons follow his settings. It
 * also covers the profile menu's share, copy, browser and report actions; the profile photo's
 * upload, zoom and deletion; each edit-profile dialog and refused edits; the address picked on the
 * map with and without a location permission; and logout. Intents the app starts are read back
 * from phone.opened as "action data" strings, newest last. Account fields are changed straight on
 * the server's Db objects and are seen by the app when the page is opened again.
 */
package ru.bravidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import api.Db;

/** Real pictures (native graphics): the picked one is uploaded and shown again full screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppRun {

    @Test
    public void ownPageFromDrawerHeader() {
        account("anna", 1);
        signIn("anna", "secret1");
        phone.click("UserToProfile");
        assertEquals(profile.class, phone.top().getClass());
        assertEquals("Имя anna", text("ProfileNameText"));
        assertEquals("г. Москва", text("AdressText"));
        // With no orders or goods, the orders counter reads 0 and the goods list shows its empty
        // message.
        assertEquals("0", text("ordersnum"));
        assertTrue(phone.find("Нет товаров.") != null);
        // The call button exists only on other users' pages.
        assertNull(phone.find("callbutt"));
        phone.click("Редактировать профиль");
        assertEquals(editprofile.class, phone.top().getClass());
        assertEquals("*******", text("DisFormForPass")); // the password's length, not the password
    }

    @Test
    public void otherUsersPageButtonsFollowTheirSettings() {
        account("anna", 1);
        Db.Account boris = master("boris", 2);
        signIn("anna", "secret1");
        // A master account carries a spec, an address and a phone, all of which are shown on his
        // page.
        openProfile("boris");
        assertEquals("Сантехника", text("SpecText"));
        assertEquals("г. Москва, ул. Тверская, 1", text("AdressText"));
        assertTrue(phone.find("Нет предложений.") != null);
        phone.click("callbutt");
        // The DIAL intent carries the master's phone as a tel: URI.
        assertEquals("android.intent.action.DIAL tel:+7 900 000 00 02", phone.opened.get(phone.opened.size() - 1));
        phone.click("messagebutt");
        assertEquals(messages.class, phone.top().getClass());

        // Setting both flags to "0" on the server's account turns off messages and calls. The two
        // backs leave the messages screen and the old profile, so a fresh load reads the new
        // flags, and the whole buttons block then disappears.
        boris.getMessage = "0";
        boris.showPhone = "0";
        phone.back();
        phone.back();
        openProfile("boris");
        assertNull(phone.find("profilebutts"));
    }

    @Test
    public void profileMenuSharesCopiesOpensAndReports() {
        account("anna", 1);
        master("boris", 2);
        signIn("anna", "secret1");
        openProfile("boris");
        // The profile link is the server address plus "users/" and the login. The same link must
        // reach the clipboard and the browser intent.
        String link = server.url() + "users/boris";
        phone.menu("shareButton");
        // The share and report items start their intents with no data part, hence the "null".
        assertEquals("android.intent.action.CHOOSER null", phone.opened.get(phone.opened.size() - 1));
        phone.menu("copylink");
        assertEquals("Скопировано", toast());
        android.content.ClipboardManager clip = (android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(link, clip.getText().toString());
        phone.menu("openinbrowser");
        assertEquals("android.intent.action.VIEW " + link, phone.opened.get(phone.opened.size() - 1));
        phone.menu("reportprofile");
        assertEquals("android.intent.action.SEND null", phone.opened.get(phone.opened.size() - 1));
    }

    @Test
    public void photoUploadZoomDelete() throws Exception {
        account("anna", 1);
        signIn("anna", "secret1");
        phone.click("UserToProfile");
        // Before any upload, the photo dialog offers "Загрузить фотографию". Once a picture
        // exists, it offers to open or delete it.
        phone.click("ProfilePhoto");
        phone.click("Загрузить фотографию");
        phone.pick(picture());

        phone.click("ProfilePhoto");
        phone.click("Открыть фотографию");
        assertTrue(zoomShows(40));
        phone.back();

        phone.click("ProfilePhoto");
        phone.click("Удалить фотографию");
        phone.click("ProfilePhoto");
        // After the deletion the dialog offers the upload again and no longer offers to open a
        // picture.
        assertTrue(phone.find("Загрузить фотографию") != null);
        assertNull(phone.find("Открыть фотографию"));
    }

    /**
     * Opens a field's dialog by clicking the field, types into the edit found by the value it
     * shows, then sends. The refusal test reads the toast right after this.
     */
    private void editField(String field, String shown, String typed) {
        phone.click(field);
        phone.type(shown, typed);
        phone.click("Отправить");
    }

    @Test
    public void editProfileDialogsSaveEachField() {
        master("boris", 2);
        signIn("boris", "secret1");
        phone.click("UserToProfile");
        phone.click("Редактировать профиль");
        editField("DisFormForUsername", "boris", "boris_m");
        // A successful send shows the saved toast, and the field shows the new value at once.
        assertEquals("Настройки сохранены!", toast());
        assertEquals("boris_m", text("DisFormForUsername"));
        editField("DisFormForName", "Имя boris", "Борис");
        editField("DisFormForAbout", "Чиню краны и трубы", "Чиню краны, трубы и котлы");
        editField("DisFormForService", "Замена смесителей", "Замена смесителей и труб");
        // The phone is typed in a different form from the one shown, and it must be kept exactly
        // as typed.
        editField("DisFormForPhone", "+7 900 000 00 02", "89001234567");
        phone.click("DisFormForCity");
        phone.select("г. Москва", "г. Казань");
        phone.click("Отправить");
        phone.click("DisFormForSpec");
        phone.select("Сантехника", "Транспорт");
        phone.click("Отправить");
        phone.click("DisFormForPass");
        // The password dialog asks for the old password as well as the new one.
        phone.type("Старый пароль", "secret1");
        phone.type("Новый пароль", "secret2");
        phone.click("Отправить");
        phone.click("DisFormForAdress");
        phone.type("ул. Тверская, 1", "ул. Баумана, 5");
        // The latitude and longitude edits are found by their current values and retyped with the
        // new point.
        phone.type("55.76", "55.79");
        phone.type("37.61", "49.12");
        phone.click("Сохранить");
        // Each switch click turns one contact option off, and the second phone must then see both
        // switches unchecked.
        phone.click("switch_mess");
        phone.click("switch_call");
        phone.back(); // each save reopened the form in place of the old one
        assertEquals(profile.class, phone.top().getClass());

        // Another phone: the new login and password sign in, and his pages show what was saved.
        phoneOf("boris_m", "secret2");
        phone.click("UserToProfile");
        // Name, spec, about, city with address, and services are all read on the second phone, so
        // each save must have reached the server.
        assertEquals(List.of("Борис", "Транспорт", "Чиню краны, трубы и котлы", "г. Казань, ул. Баумана, 5", "Замена смесителей и труб"),
                List.of(text("ProfileNameText"), text("SpecText"), text("AboutText"), text("AdressText"), text("ServicesText")));
        phone.click("Редактировать профиль");
        assertEquals("89001234567", text("DisFormForPhone"));
        assertFalse(((SwitchCompat) phone.find("switch_mess")).isChecked());
        assertFalse(((SwitchCompat) phone.find("switch_call")).isChecked());
        phone.click("DisFormForAdress");
        // The address dialog's edits hold the saved coordinates.
        assertTrue(phone.find("55.79") instanceof EditText && phone.find("49.12") instanceof EditText);
    }

    @Test
    public void editProfileRefusals() {
        account("anna", 1);
        master("boris", 2);
        signIn("boris", "secret1");
        phone.click("UserToProfile");
        phone.click("Редактировать профиль");
        // Taking another user's login is refused.
        editField("DisFormForUsername", "boris", "anna");
        assertEquals("Данный логин занят!", toast());
        // An about text this short is refused.
        editField("DisFormForAbout", "Чиню краны и трубы", "Чиню");
        assertEquals("Слишком короткое описание!", toast());
        phone.back();
        phone.click("Редактировать профиль");
        // Reopening the form shows the old login and about text, so neither refused value was
        // stored.
        assertEquals("boris Чиню краны и трубы", text("DisFormForUsername") + " " + text("DisFormForAbout"));
    }

    @Test
    public void addressOnTheMap() {
        Db.Account fix = master("autofix", 3);
        // With the address and coordinates emptied, signing in leads straight to the edit-profile
        // screen, as the next assertion expects.
        fix.address = fix.lat = fix.lng = "";
        signIn("autofix", "secret1");
        assertEquals(editprofile.class, phone.top().getClass());
        phone.click("DisFormForAdress");
        phone.click("На карте");
        // Opening the map first asks, by a toast, for the user's location.
        assertEquals("Укажите место, где вы находитесь.", toast());
        // A tap at the given point with its address returns to the form, now filled with the new
        // latitude.
        phone.mapTap(55.79, 49.12, "г. Казань, ул. Баумана, 5");
        assertEquals(editprofile.class, phone.top().getClass());
        assertTrue(phone.find("55.79") instanceof EditText);

        phone.back();
        phone.back();
        phone.click("UserToProfile");
        // The page joins the account's city to the address picked on the map.
        assertEquals("г. Москва, г. Казань, ул. Баумана, 5", text("AdressText"));
        phone.click("AdressBlock");
        assertEquals(adresinmap.class, phone.top().getClass());
        // The address block opens a map with one marker, titled with the user's name and placed at
        // the saved point.
        assertEquals("Имя autofix", phone.map().markers.get(0).get("Title"));
        assertEquals(new LatLng(55.79, 49.12), phone.map().markers.get(0).get("Position"));
    }

    @Test
    public void addressOnTheMapOnceLocationIsAllowed() {
        Db.Account fix = master("autofix", 3);
        fix.address = fix.lat = fix.lng = "";
        signIn("autofix", "secret1");
        // Location is denied first, so opening the map has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.click("DisFormForAdress");
        phone.click("На карте");
        // the user allows it in the system's dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // No system dialog runs here. The test replays the last permission request with a granted
        // result and settles the pending work before tapping the map.
        ShadowActivity.PermissionsRequest asked = shadowOf(phone.top()).getLastRequestedPermission();
        phone.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        phone.settle();
        phone.mapTap(55.79, 49.12, "г. Казань, ул. Баумана, 5");
        assertEquals(editprofile.class, phone.top().getClass());
        assertTrue(phone.find("55.79") instanceof EditText);
    }

    @Test
    public void logoutForgetsTheAccount() {
        account("anna", 1);
        signIn("anna", "secret1");
        phone.click("UserToProfile");
        phone.click("Редактировать профиль");
        // Logout asks for confirmation, and confirming it returns to the sign-in screen.
        phone.click("Logout");
        phone.click("Выйти");
        assertEquals(signin.class, phone.top().getClass());
    }
}
