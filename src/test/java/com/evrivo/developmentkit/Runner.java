package com.evrivo.developmentkit;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the plugin in its host and runs a script (-Dscript=FILE, by default the example):
 * each line an action with its JSON arguments, or one of
 * grant | near NAME SITE DISTANCE_CM RSSI TAPTAP(0/1) [ALLOWED_CARD...] | tap N | pause SECONDS | card JSON.
 * It prints each line, then everything the bridge hands back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Runner {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "src/test/resources/example.txt");
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(script))) {
            String[] word = line.trim().split("\\s+", 2);
            if (word[0].isEmpty() || word[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String rest = word.length > 1 ? word[1] : "";
            List<String> out;
            switch (word[0]) {
                case "grant":
                    host.grant();
                    out = host.settle();
                    break;
                case "near":
                    String[] r = rest.split("\\s+");
                    out = host.near(r[0], r[1], Integer.parseInt(r[2]), Integer.parseInt(r[3]), r[4].equals("1"),
                            Arrays.copyOfRange(r, 5, r.length));
                    break;
                case "tap":
                    out = host.tap(Integer.parseInt(rest));
                    break;
                case "pause":
                    out = host.pause(Long.parseLong(rest));
                    break;
                case "card":
                    out = host.card(rest);
                    break;
                default:
                    out = host.exec(word[0], rest.isEmpty() ? "[]" : rest);
            }
            for (String message : out) {
                System.out.println("  " + message);
            }
        }
    }
}
