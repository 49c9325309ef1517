/*
 * Exercises messaging end to end: writing from a profile and reading on the other side, paging of
 * a dialog (older messages above) and of the dialogs list, clearing and blacklisting, and the
 * alarm-driven poll that posts notifications. The other side's messages are sent by send(), which
 * posts to mail.php directly as that user's app would. phoneOf switches users by wiping prefs and
 * signing in again.
 */
package ru.bravidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.appcompat.widget.Toolbar;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import api.Db;
import api.Events;

public class MessageJobsTest extends AppRun {
    Db.Account anna, boris;

    /** The other side's app sends a message: mail.php MailPageType 3. */
    void send(Db.Account from, Db.Account to, String text) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "api/AndroidAPI/users/mail.php").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(("myid=" + from.id + "&mypass=secret1&MailPageType=3&SelectUserID=" + to.id
                    + "&messtext=" + URLEncoder.encode(text, "UTF-8") + "&CheckDialog=0").getBytes(StandardCharsets.UTF_8));
            // The reply is read fully so the message is stored before the test goes on. Any
            // failure is rethrown unchecked so callers need no throws clause.
            c.getInputStream().readAllBytes();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    void users() {
        anna = account("anna", 1);
        boris = master("boris", 2);
    }

    /** From the start screen: the "Сервисы" tab lists the master, his profile's message button opens the dialog. */
    void openDialog(String master) {
        openProfile(master);
        phone.click("messagebutt");
    }

    /** The dialogs list from the drawer, then the dialog whose last message this is. */
    void openDialogOf(String lastText) {
        phone.click("tomessagesnav");
        phone.click(lastText);
    }

    @Test
    public void dialogFromProfileSendThenReadOnTheOtherSide() {
        users();
        signIn("anna", "secret1");
        openDialog("boris");
        assertEquals("boris", ((Toolbar) phone.find("toolbar")).getTitle());
        // Text of spaces only is refused as too short.
        phone.type("FormForMessage", "   ");
        phone.click("SendNewMess");
        assertEquals("Слишком короткое сообщение!", toast());

        phone.type("FormForMessage", "Привет, Борис");
        phone.click("SendNewMess");
        // "Не прочинато" is the unread mark exactly as the app spells it.
        assertTrue(shows("Привет, Борис") && shows("Не прочинато"));
        phone.back();
        phone.click("tomessagesnav");
        // The dialogs list prefixes the user's own last message with "Вы: ".
        assertTrue(shows("Вы: Привет, Борис") && shows("Не прочинато"));

        phoneOf("boris");
        assertEquals("Сообщения +1", text("navmessagetext")); // the blank one was not sent
        openDialogOf("Привет, Борис");
        assertEquals("anna", ((Toolbar) phone.find("toolbar")).getTitle());
        phone.type("FormForMessage", "Привет, Анна");
        phone.click("SendNewMess");
        assertTrue(shows("Привет, Анна"));

        phoneOf("anna");
        assertEquals("Сообщения +1", text("navmessagetext"));
        phone.click("tomessagesnav");
        assertTrue(shows("Привет, Анна"));
        // The unread mark belongs to one's own messages, and the last message here is boris's.
        assertFalse(shows("Не прочинато"));
        phone.click("Привет, Анна");
        // Opening the dialog shows that her own earlier message was read by boris.
        assertTrue(shows("Прочитано: "));

        phoneOf("boris"); // he has read hers
        assertEquals("Сообщения", text("navmessagetext"));
    }

    @Test
    public void olderMessagesLoadAtTheTopOfTheDialog() {
        users();
        for (int i = 1; i <= 35; i++) send(boris, anna, "m" + i);
        signIn("anna", "secret1");
        openDialogOf("m35");
        // Of 35 messages the first page shows the newest 30, m6 to m35. The added closing quote
        // keeps "m5" from matching "m50"-like texts and "m3" from matching "m35".
        assertTrue(shows("m6\"") && shows("m35\""));
        assertFalse(shows("m5\""));
        // Scrolling to the bottom and then to the top asks for the older page. m1 must then come
        // before m6 in screen order.
        phone.scroll("ScrollMail", -1);
        phone.scroll("ScrollMail", 0);
        String screen = phone.dump();
        assertTrue(screen.indexOf("\"m1\"") > 0 && screen.indexOf("\"m1\"") < screen.indexOf("\"m6\""));
    }

    @Test
    public void olderPagesWithManyUnreadMessagesLoad() {
        users();
        for (int i = 1; i <= 35; i++) send(boris, anna, "m" + i);
        signIn("anna", "secret1");
        openDialogOf("m35");
        // 90 more arrive after the dialog opened, so the count of unread messages grows while
        // older pages are requested. n1 must still appear after the top is reached twice.
        for (int i = 1; i <= 90; i++) send(boris, anna, "n" + i); // he keeps writing while she reads back
        phone.scroll("ScrollMail", -1);
        phone.scroll("ScrollMail", 0);
        phone.scroll("ScrollMail", 0);
        assertTrue(shows("n1\""));
    }

    @Test
    public void dialogsListPagesAtTheBottom() {
        users();
        // Each of 31 new accounts writes once. The list's first page holds 30, so user1, the
        // oldest, is missing until the end is reached.
        for (int i = 1; i <= 31; i++) send(account("user" + i, 1), anna, "from " + i);
        signIn("anna", "secret1");
        phone.click("tomessagesnav");
        assertTrue(shows("user31") && shows("user2\""));
        assertFalse(shows("user1\""));
        phone.scroll("ScrollMail", -1);
        assertTrue(shows("user1\""));
    }

    @Test
    public void clearTheDialogThenBlockAndUnblock() {
        users();
        send(boris, anna, "спам");
        signIn("anna", "secret1");
        openDialogOf("спам");
        // Clearing removes the dialog only on anna's side. boris still sees it below.
        phone.menu("delmails");
        phone.click("Подтвердить");
        assertFalse(shows("спам"));

        phone.menu("toblacklist");
        Toolbar bar = (Toolbar) phone.find("toolbar");
        // Once the user is blocked, the menu offers the unblock item instead.
        assertNotNull(bar.getMenu().findItem(R.id.unblacklist));
        phone.type("FormForMessage", "ответ");
        phone.click("SendNewMess");
        assertEquals("Пользователь у вас в черном списке.", toast());

        phoneOf("boris"); // still has the cleared message, can't write
        openDialogOf("Вы: спам");
        phone.type("FormForMessage", "ещё спам");
        phone.click("SendNewMess");
        assertEquals("Пользователь добавил вас в черный список.", toast());

        phoneOf("anna");
        openDialog("boris");
        phone.menu("unblacklist");
        // After unblocking, the item is gone and sending works again.
        assertNull(((Toolbar) phone.find("toolbar")).getMenu().findItem(R.id.unblacklist));
        phone.type("FormForMessage", "извини");
        phone.click("SendNewMess");
        assertTrue(shows("извини") && shows("Не прочинато"));
    }

    @Test
    public void alarmAsksVersionAndNotifiesWhenCountsChange() throws Exception {
        users();
        signIn("anna", "secret1");
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shade = shadowOf(tray);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Signing in schedules the first check within 10 seconds.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 10_000);

        // Firing the alarm runs one check. With nothing new, no notification appears and the next
        // check is over 170 seconds away.
        alarm.operation.send();
        phone.settle();
        assertEquals(0, shade.size());
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis() > 170_000);

        Events.feedback(server.db, anna.id, boris.id, "Спасибо");
        send(boris, anna, "Привет");
        alarms.peekNextScheduledAlarm().operation.send();
        phone.settle();
        // Messages and events post under separate ids, 555 and 333.
        Notification message = shade.getNotification(555), event = shade.getNotification(333);
        assertEquals("Новое сообщение в braviDor App", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Новое событие в braviDor App", event.extras.getString(Notification.EXTRA_TITLE));

        // The counts have not changed since the last check, so dismissed notifications are not
        // posted again.
        tray.cancelAll(); // swiped away
        alarms.peekNextScheduledAlarm().operation.send();
        phone.settle();
        assertEquals(0, shade.size());

        // Tapping each notification opens its screen on the new item.
        message.contentIntent.send();
        phone.settle();
        assertEquals(messages.class, phone.top().getClass());
        assertTrue(shows("Привет\""));
        event.contentIntent.send();
        phone.settle();
        assertEquals(events.class, phone.top().getClass());
        assertTrue(shows("Пользователь boris оставил вам новый отзыв."));
    }
}
