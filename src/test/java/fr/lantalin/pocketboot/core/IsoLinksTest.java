/*
 * Tests IsoLinks in three ways: fetching the download list from WebStandIn, parsing its
 * semicolon-separated lines, and choosing the entry that best fits a locale.
 */
package fr.lantalin.pocketboot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.lantalin.pocketboot.stub.WebStandIn;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IsoLinksTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fetchReadsTheListOfTheStandIn() throws Exception {
        File isos = tmp.newFolder();
        File src = tmp.newFolder();
        new File(src, "a.txt").createNewFile();
        Process p = new ProcessBuilder("genisoimage", "-quiet", "-udf", "-no-pad", "-V", "CCCOMA_X64FRE_FR-FR_DV9",
                "-o", new File(isos, "win.iso").getPath(), src.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        WebStandIn web = WebStandIn.start(isos, tmp.newFolder());
        try {
            List<IsoLinks.Link> l = IsoLinks.fetch();
            assertEquals(1, l.size());
            assertEquals("fr-fr", l.get(0).language);
            assertEquals("https://raw.githubusercontent.com/iso/win.iso", l.get(0).url);
            // now is the current Unix time in seconds, checked with a margin of 3600 seconds.
            assertTrue(l.get(0).validFor(System.currentTimeMillis() / 1000, 3600));
        } finally {
            web.stop();
        }
    }

    @Test
    public void parseKeepsOnlyWholeLines() {
        // Four lines are dropped: the comment, the blank line, de-de with only three fields, and
        // it-it with a non-numeric expiry. Only fr-fr survives, and its URL keeps its own ';'
        // while CRLF line ends are accepted.
        List<IsoLinks.Link> l = IsoLinks.parse("# commentaire\r\n\nfr-fr;26100;5;https://h/a;b=1\r\n"
                + "de-de;26100;https://h/c\nit-it;26100;demain;https://h/d\n");
        assertEquals(1, l.size());
        assertEquals("fr-fr", l.get(0).language);
        assertEquals(5, l.get(0).expiry);
        assertEquals("https://h/a;b=1", l.get(0).url);
    }

    @Test
    public void bestIndexFollowsTheLocale() {
        // The indices are 0 de-de, 1 en-us, 2 fr-fr, 3 fr-ca, 4 nb-no, 5 zh-cn and 6 zh-tw.
        List<IsoLinks.Link> l = IsoLinks.parse("de-de;b;1;u\nen-us;b;1;u\nfr-fr;b;1;u\nfr-ca;b;1;u\n"
                + "nb-no;b;1;u\nzh-cn;b;1;u\nzh-tw;b;1;u\n");
        // An exact language and region match wins (fr-CA gives 3). fr-BE falls back to fr-fr, and
        // Norwegian "no" maps to nb-no.
        assertEquals(3, IsoLinks.bestIndex(l, "fr", "CA", ""));
        assertEquals(2, IsoLinks.bestIndex(l, "fr", "BE", ""));
        assertEquals(4, IsoLinks.bestIndex(l, "no", "NO", ""));
        // For Chinese the script counts before the region: Hant gives zh-tw even in CN, Hong Kong
        // gives zh-tw, and Hans gives zh-cn.
        assertEquals(6, IsoLinks.bestIndex(l, "zh", "CN", "Hant"));
        assertEquals(6, IsoLinks.bestIndex(l, "zh", "HK", ""));
        assertEquals(5, IsoLinks.bestIndex(l, "zh", "SG", "Hans"));
        // An unlisted language falls back to en-us. Without en-us, it falls back to index 0.
        assertEquals(1, IsoLinks.bestIndex(l, "ja", "JP", ""));
        assertEquals(0, IsoLinks.bestIndex(l.subList(2, 4), "ja", "JP", ""));
    }
}
