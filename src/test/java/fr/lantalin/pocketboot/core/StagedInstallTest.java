/*
 * Checks Installer.runStaged, which copies an ISO from a reopenable stream onto a file-backed key,
 * using a stream that breaks once at 12 MiB. The stream records each offset it is opened at, which
 * shows where the download resumed. Afterwards the key must hold a FAT partition with the ISO's
 * files and a DATAS exFAT partition whose one file is the ISO. A second test checks SpacePlan on a
 * key too small to stage the ISO separately.
 */
package fr.lantalin.pocketboot.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Installer.runStaged (téléchargement brut par RawIso sur la clé) avec une source coupée une fois. */
public class StagedInstallTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void cutDownloadResumesAtChunkAndLeavesBootAndDatas() throws Exception {
        File src = tmp.newFolder("src");
        // 18 MiB of incompressible data makes the ISO span several 8 MiB chunks, with the 12 MiB
        // cut falling in the second chunk.
        File wim = Media.random(new File(src, "sources/install.wim"), 18 << 20);
        Media.random(new File(src, "bootmgr"), 4096);
        File iso = Media.iso(src, "CCCOMA_X64FRE_FR-FR_DV9", tmp.newFile("w.iso"));
        File img = new File(tmp.getRoot(), "key.img");
        long cut = 12 << 20;
        List<Long> opens = new ArrayList<>();
        // Le premier flux casse à 12 Mio ; les suivants vont jusqu'au bout.
        Installer.IsoStream stream = off -> {
            opens.add(off);
            InputStream in = new FileInputStream(iso);
            // Each open starts at the offset it is given, so a resume does not re-read from 0.
            in.skipNBytes(off);
            // Only the first open is wrapped; later opens read to the end.
            if (opens.size() > 1) return in;
            return new FilterInputStream(in) {
                long pos = off;

                @Override public int read(byte[] b, int o, int l) throws IOException {
                    if (pos >= cut) throw new IOException("coupure");
                    // Reads are clamped to cut - pos, so exactly 12 MiB is delivered before the
                    // next read throws.
                    int r = super.read(b, o, (int) Math.min(l, cut - pos));
                    pos += r;
                    return r;
                }
            };
        };
        Installer.Listener quiet = new Installer.Listener() {
            @Override public void step(String label) {}
            @Override public void log(String line) {}
            @Override public void progress(long done, long total) {}
        };
        // The key image is closed at the end of this block, before the external tools inspect its
        // partitions.
        try (FileBlockDevice dev = new FileBlockDevice(img, 2200L << 20, 512)) {
            // The source is null: all ISO data comes through stream.
            Installer ins = new Installer(dev, null, quiet);
            ins.setRetry(3, 1);
            ins.setResumeKey("fr-fr|test");
            // The 12 MiB cut lies in the chunk starting at 8 MiB, because 12 / 8 rounds down to 1,
            // so the second open is expected at 8,388,608.
            ins.runStaged("WININSTALL", iso.length(), stream, false);
            // Reprise au dernier morceau de 8 Mio commité, pas à l'octet de la coupure.
            assertEquals(Arrays.asList(0L, 8L << 20), opens);
            // L'ISO est un fichier de DATAS, lu comme UDF valide de la bonne taille.
            assertEquals(iso.length(), Installer.completeIso(dev).iso);
        }
        assertTrue(Media.fatFiles(img).contains("::/bootmgr"));
        assertTrue(Media.checkExfat(img).contains("files 1"));
        File got = new File(tmp.getRoot(), "got.wim");
        // mcopy reads the extracted first partition, and the WIM found there must match the source
        // byte for byte.
        Media.sh("mcopy", "-i", Media.partition(img, 0).getPath(), "::/sources/install.wim", got.getPath());
        assertArrayEquals(Files.readAllBytes(wim.toPath()), Files.readAllBytes(got.toPath()));
    }

    @Test public void aKeyTooSmallToStageKeepsItsDataPartitionOnTheKey() {
        // A 5000 MiB ISO on an 8 GiB key. The key holds 16,777,216 sectors of 512 bytes, and the
        // staging area must end within them in PHONE mode.
        long iso = 5000L << 20, key = 8L << 30;
        SpacePlan p = SpacePlan.compute(iso, 8L << 30, key, 512);
        assertEquals(SpacePlan.Mode.PHONE, p.mode);
        assertTrue(p.stageStart + p.stageSectors <= key / 512);
    }
}
