package ru.bravidor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppRun {
    @Test
    public void launcherSendsGuestToSignin() {
        phone.start(main.class);
        assertEquals(signin.class, phone.top().getClass());
    }
}
