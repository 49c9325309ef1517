// The start: runs the app's launcher activity under Robolectric beside the web API replacement,
// and takes a user's actions as lines on standard input (see README).
package phone;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("bravidor.server") == null)
            System.setProperty("bravidor.server", ApiServer.start(0).url());
        Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone().start(ru.bravidor.main.class);
        System.out.println("READY " + phone.top().getClass().getSimpleName() + " (server " + System.getProperty("bravidor.server") + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // command, name ("in quotes" if it has spaces: a hint or a shown text), rest of the line
            String[] w = line.trim().matches("\\S+\\s+\".*") ? line.trim().split("\\s+\"|\"\\s*", 3) : line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "dump": System.out.print(phone.dump()); break;
                    case "click": System.out.println("click " + phone.click(line.trim().substring(6))); break;
                    case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "select": phone.select(w[1], w.length > 2 ? w[2] : ""); break;
                    case "menu": System.out.println("menu " + phone.menu(w[1])); break;
                    case "pick": phone.pick(new File(line.trim().substring(5))); break;
                    case "maptap": { String[] t = line.trim().split("\\s+", 4); phone.mapTap(Double.parseDouble(t[1]), Double.parseDouble(t[2]), t.length > 3 ? t[3] : null); break; }
                    case "marker": phone.marker(line.trim().substring(7)); break;
                    case "scroll": phone.scroll(w[1], w.length > 2 ? Integer.parseInt(w[2]) : -1); break;
                    case "alarm": System.out.println("notifications: " + phone.alarm()); break;
                    case "notification": phone.notification(Integer.parseInt(w[1])); break;
                    case "back": phone.back(); break;
                    case "shot": System.out.println("saved " + phone.shot(new File(w[1])).getAbsolutePath()); break;
                    case "quit": return;
                    default: System.out.println("? dump | click <id or text> | type <id or \"hint\"> <text> | select <id or \"shown text\"> <entry> | menu <item id> | pick <image file> | maptap <lat> <lng> [address] | marker <title> | scroll <id> [y] | alarm | notification <id> | back | shot <png> | quit");
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.println("screen: " + (phone.top() == null ? "none" : phone.top().getClass().getSimpleName()));
        }
    }
}
