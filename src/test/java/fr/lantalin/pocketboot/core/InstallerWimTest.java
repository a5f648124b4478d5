/*
 * Checks that Installer splits an install.wim larger than the FAT32 per-file limit into .swm
 * parts, and refuses any other oversize file. The test builds a real WIM and ISO with external
 * tools and writes them to a 64 MiB file-backed key with a 1 MiB file limit. It then inspects the
 * FAT partition with fsck.fat, mtools and wimlib.
 */
package fr.lantalin.pocketboot.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerWimTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final Installer.Listener QUIET = new Installer.Listener() {
        @Override public void step(String label) {}

        @Override public void log(String line) {}

        @Override public void progress(long done, long total) {}
    };

    /** Écrit l'ISO du dossier sur une clé de 64 Mio, FAT32 limitée à 1 Mio par fichier. */
    private File write(File dir) throws Exception {
        File img = tmp.newFile();
        // The extra arguments give the 1 MiB per-file limit and the 600 KiB size that every part
        // is checked against below.
        try (FileBlockDevice usb = new FileBlockDevice(img, 64 << 20, 512)) {
            new Installer(usb, Media.source(Media.iso(dir, "WIN_FR-FR", tmp.newFile())), QUIET,
                    1 << 20, 600 << 10, 1).run("WIN");
        }
        return img;
    }

    @Test public void bigInstallWimBecomesSwmPartsAndAnyOtherBigFileFails() throws Exception {
        File src = tmp.newFolder();
        // Four incompressible files of 400,000 bytes make 1.6 MB, stored uncompressed, which is
        // above the 1 MiB limit.
        for (int i = 0; i < 4; i++) Media.random(new File(src, "f" + i), 400_000);
        // Des milliers de fichiers vides : des métadonnées trop grosses pour partager une partie.
        for (int i = 0; i < 3000; i++) new File(src, "e" + i).createNewFile();
        File iso = tmp.newFolder();
        File wim = Media.wim(src, new File(iso, "sources/install.wim"));
        Media.random(new File(iso, "setup.exe"), 5000);

        File img = write(iso);
        // fatFiles extracts the first partition to img.p1, which the mcopy below reads, so it must
        // run first.
        List<String> files = Media.fatFiles(img);
        assertTrue(files.toString(), files.contains("::/sources/install.swm"));
        assertTrue(files.contains("::/sources/install2.swm"));
        // Only the split parts are written; the original install.wim does not appear on the key.
        assertFalse(files.contains("::/sources/install.wim"));
        // Les parties forment un WIM découpé valide.
        File out = tmp.newFolder();
        // wimlib verifies the first part with all the parts as references, which proves they join
        // into a valid split WIM.
        Media.sh("sh", "-c", "MTOOLS_SKIP_CHECK=1 mcopy -i " + img + ".p1 '::/sources/*.swm' " + out
                + " && wimlib-imagex verify " + out + "/install.swm --ref='" + out + "/install*.swm'");
        // Each part must stay within 614,400 bytes.
        for (File f : out.listFiles()) assertTrue(f + " " + f.length(), f.length() <= 600 << 10);

        File other = tmp.newFolder();
        // The same oversize data under another name, alone in a new folder: only install.wim may
        // be split, so writing must fail with "trop gros".
        assertTrue(wim.renameTo(new File(other, "boot.wim")));
        IOException e = assertThrows(IOException.class, () -> write(other));
        assertTrue(e.getMessage(), e.getMessage().contains("trop gros"));
    }
}
