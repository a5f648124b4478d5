package fr.lantalin.pocketboot.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Installer.runStaged (téléchargement brut par RawIso sur la clé) avec une source coupée une fois. */
public class StagedInstallTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String sh(File dir, String cmd) throws Exception {
        return run(dir, cmd, true);
    }

    private static String run(File dir, String cmd, boolean check) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd).directory(dir).redirectErrorStream(true);
        pb.environment().put("MTOOLS_SKIP_CHECK", "1");
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (check) assertEquals(cmd + "\n" + out, 0, rc);
        return out;
    }

    @Test public void cutDownloadResumesAtChunkAndLeavesBootAndDatas() throws Exception {
        File d = tmp.getRoot();
        File sources = tmp.newFolder("src", "sources");
        byte[] wim = new byte[18 << 20];
        new Random(1).nextBytes(wim);
        Files.write(new File(sources, "install.wim").toPath(), wim);
        Files.write(new File(d, "src/bootmgr").toPath(), "bootmgr".getBytes());
        sh(d, "genisoimage -quiet -udf -no-pad -V CCCOMA_X64FRE_FR-FR_DV9 -o w.iso src");
        File iso = new File(d, "w.iso");
        long cut = 12 << 20;
        List<Long> opens = new ArrayList<>();
        // Le premier flux casse à 12 Mio ; les suivants vont jusqu'au bout.
        Installer.IsoStream stream = off -> {
            opens.add(off);
            InputStream in = new FileInputStream(iso);
            in.skipNBytes(off);
            if (opens.size() > 1) return in;
            return new FilterInputStream(in) {
                long pos = off;

                @Override public int read(byte[] b, int o, int l) throws IOException {
                    if (pos >= cut) throw new IOException("coupure");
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
        long[] part = new long[4];
        try (FileBlockDevice dev = new FileBlockDevice(new File(d, "key.img"), 2200L << 20, 512)) {
            Installer ins = new Installer(dev, null, quiet);
            ins.setRetry(3, 1);
            ins.setResumeKey("fr-fr|test");
            ins.runStaged("WININSTALL", iso.length(), stream, false);
            // Reprise au dernier morceau de 8 Mio commité, pas à l'octet de la coupure.
            assertEquals(Arrays.asList(0L, 8L << 20), opens);
            // L'ISO est un fichier de DATAS, lu comme UDF valide de la bonne taille.
            assertEquals(iso.length(), Installer.completeIso(dev).iso);
            Layout lay = Layout.scan(dev);
            for (int i = 0; i < 2; i++) {
                part[2 * i] = lay.start[i] * 512;
                part[2 * i + 1] = lay.sectors[i] * 512;
            }
        }
        String dd = "dd if=key.img bs=1M iflag=skip_bytes,count_bytes conv=sparse status=none";
        sh(d, dd + " of=p1 skip=" + part[0] + " count=" + part[1] + " && fsck.fat -n p1");
        sh(d, dd + " of=p2 skip=" + part[2] + " count=" + part[3]);
        // fsck.exfat 1.2.0 (Debian 12) somme la table de majuscules sur une taille tronquée à 16 bits :
        // pour une table pleine de 128 Kio il attend 0. La copie extraite reçoit alors cette somme.
        if (run(d, "fsck.exfat -n p2", false).contains("corrupted upcase table 0 ")) {
            try (RandomAccessFile f = new RandomAccessFile(new File(d, "p2"), "rw")) {
                ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
                f.readFully(b.array());
                f.seek((b.getInt(88) + ((b.getInt(96) - 2L) << b.get(109))) * 512 + 68);
                f.writeInt(0);
            }
        }
        assertTrue(sh(d, "fsck.exfat -n p2").contains("files 1"));
        assertTrue(sh(d, "mdir -b -i key.img@@" + part[0] + " ::/").contains("bootmgr"));
        sh(d, "mcopy -i key.img@@" + part[0] + " ::/sources/install.wim got.wim");
        assertArrayEquals(wim, Files.readAllBytes(new File(d, "got.wim").toPath()));
    }
}
