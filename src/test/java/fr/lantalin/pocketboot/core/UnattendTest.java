/*
 * Checks Unattend in three areas: cleaning of user and computer names, XML escaping in the answer
 * file and Wi-Fi profiles, and which extra files payload produces for auto-logon and Wi-Fi.
 */
package fr.lantalin.pocketboot.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class UnattendTest {

    @Test public void namesAreCleanedForWindows() {
        // Tabs, forbidden punctuation and trailing dots and spaces are dropped, while accented
        // letters are kept.
        assertEquals("JeanDupont", Unattend.sanitizeName("  Jean:Du\tpont<>.. . "));
        assertEquals("Renée", Unattend.sanitizeName("Renée"));
        // A name with nothing usable left becomes DEFAULT_NAME, and so does null.
        assertEquals(Unattend.DEFAULT_NAME, Unattend.sanitizeName("\"/\\[]:;|=,+*?<>@%&'..."));
        assertEquals(Unattend.DEFAULT_NAME, Unattend.sanitizeName(null));
        // The 27-character input comes back as its first 19 letters, without the space that
        // follows them.
        assertEquals("abcdefghijklmnopqrs", Unattend.sanitizeName("abcdefghijklmnopqrs tuvwxyz"));

        // The 16-character input gives 14 here. A space and an underscore become hyphens, while
        // the leading and trailing hyphens, "!" and é are removed. An all-digit or empty result
        // gives null.
        assertEquals("abcdefghijklmn", Unattend.sanitizeComputer("abcdefghijklmn_x"));
        assertEquals("PC-de-La", Unattend.sanitizeComputer(" --PC de_Léa!- "));
        assertNull(Unattend.sanitizeComputer("12345"));
        assertNull(Unattend.sanitizeComputer("é_-"));
    }

    @Test public void passwordAndSsidAreEscaped() {
        Unattend.Options o = new Unattend.Options();
        o.autoLogon = true;
        o.password = "a&<\"'>";
        o.wifiSsid = "Café & <Co>";
        o.wifiPassword = "k&y'12345";
        String x = Unattend.build(o);
        String v = "<Value>a&amp;&lt;&quot;&apos;&gt;</Value>";
        // split with limit -1 returns pieces, so pieces minus one counts occurrences. The
        // password, with all five XML special characters escaped, must appear exactly twice.
        assertEquals(2, x.split(v, -1).length - 1);
        // payload maps file names to their bytes, and the SSID and Wi-Fi key are escaped the same
        // way in wifi1.xml.
        String w = new String(Unattend.payload(o).get("wifi1.xml"), StandardCharsets.UTF_8);
        assertTrue(w.contains("<name>Café &amp; &lt;Co&gt;</name></SSID>"));
        assertTrue(w.contains("<keyMaterial>k&amp;y&apos;12345</keyMaterial>"));
    }

    @Test public void payloadFollowsAutoLogonWifiAndItsSecurity() {
        Unattend.Options o = new Unattend.Options();
        o.password = "secret";
        // With no auto-logon and no Wi-Fi, payload is null and no FirstLogonCommands are written,
        // even though a password is set.
        assertNull(Unattend.payload(o));
        assertFalse(Unattend.build(o).contains("FirstLogonCommands"));

        o.wifiSsid = "Maison";
        // wifiAuth 0 yields two profiles, WPA2PSK then WPA3SAE, while 1 and 2 yield one each.
        String[] want = {"WPA2PSK WPA3SAE", "WPA2PSK", "WPA3SAE"};
        for (int auth = 0; auth < 3; auth++) {
            o.wifiAuth = auth;
            Map<String, byte[]> p = Unattend.payload(o);
            StringBuilder got = new StringBuilder();
            // Profiles are numbered from 1 and read until the first missing name.
            for (int i = 1; p.containsKey("wifi" + i + ".xml"); i++) {
                String w = new String(p.get("wifi" + i + ".xml"), StandardCharsets.UTF_8);
                // The regex reduces each profile to the value of its authentication element.
                got.append(i > 1 ? " " : "").append(w.replaceAll(".*<authentication>(\\w+)<.*", "$1"));
                assertTrue(w.startsWith("<?xml"));
            }
            assertEquals(want[auth], got.toString());
            // Les scripts commencent par le BOM UTF-8 (lus par Get-Content -Raw).
            byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
            assertArrayEquals(bom, Arrays.copyOf(p.get("firstlogon.ps1"), 3));
            assertArrayEquals(bom, Arrays.copyOf(p.get("wifi.ps1"), 3));
        }
    }
}
