package fr.lantalin.pocketboot.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Données de test faites à la demande (ISO, WIM) et contrôle des clés écrites. */
public final class Media {
    private Media() {}

    /** Lance une commande, vérifie qu'elle réussit, renvoie sa sortie. */
    public static String sh(String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("MTOOLS_SKIP_CHECK", "1");
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(String.join(" ", cmd) + "\n" + out, 0, p.waitFor());
        return out;
    }

    /** Fichier de {@code n} octets aléatoires (incompressibles). */
    public static File random(File f, int n) throws IOException {
        f.getParentFile().mkdirs();
        byte[] b = new byte[n];
        new Random(f.getName().hashCode()).nextBytes(b);
        java.nio.file.Files.write(f.toPath(), b);
        return f;
    }

    /** ISO UDF du dossier {@code dir}. */
    public static File iso(File dir, String volId, File out) throws Exception {
        sh("genisoimage", "-quiet", "-udf", "-no-pad", "-V", volId, "-o", out.getPath(), dir.getPath());
        return out;
    }

    /** WIM non compressé du dossier {@code dir}. */
    public static File wim(File dir, File out) throws Exception {
        out.getParentFile().mkdirs();
        sh("wimlib-imagex", "capture", dir.getPath(), out.getPath(), "--compress=none");
        return out;
    }

    public static UdfReader.Source source(File f) throws IOException {
        RandomAccessFile r = new RandomAccessFile(f, "r");
        return new UdfReader.Source() {
            @Override public long length() throws IOException { return r.length(); }

            @Override public void read(long pos, byte[] b, int off, int len) throws IOException {
                r.seek(pos);
                r.readFully(b, off, len);
            }
        };
    }

    /** Copie la partition {@code i} de l'image de clé dans un fichier à part. */
    public static File partition(File img, int i) throws Exception {
        Layout l;
        try (FileBlockDevice d = new FileBlockDevice(img, img.length(), 512)) {
            l = Layout.scan(d);
        }
        File out = new File(img.getPath() + ".p" + (i + 1));
        sh("dd", "if=" + img, "of=" + out, "bs=1M", "iflag=skip_bytes,count_bytes", "conv=sparse",
                "status=none", "skip=" + l.start[i] * 512, "count=" + l.sectors[i] * 512);
        return out;
    }

    /** La partition FAT32 passe fsck.fat ; renvoie ses fichiers (chemins complets). */
    public static List<String> fatFiles(File img) throws Exception {
        File p = partition(img, 0);
        sh("fsck.fat", "-n", p.getPath());
        return Arrays.asList(sh("mdir", "-/", "-b", "-i", p.getPath(), "::").split("\n"));
    }

    /** La partition DATAS passe fsck.exfat ; renvoie son rapport. */
    public static String checkExfat(File img) throws Exception {
        File p = partition(img, 1);
        // fsck.exfat 1.2.0 somme la table de majuscules pleine (128 Kio) sur 0 octet et attend 0 :
        // la copie extraite reçoit cette somme (3e entrée de la racine).
        try {
            return sh("fsck.exfat", "-n", p.getPath());
        } catch (AssertionError e) {
            if (!e.getMessage().contains("corrupted upcase table 0 ")) throw e;
        }
        try (RandomAccessFile f = new RandomAccessFile(p, "rw")) {
            byte[] b = new byte[512];
            f.readFully(b);
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            f.seek((bb.getInt(88) + ((bb.getInt(96) - 2L) << b[109])) * 512 + 68);
            f.writeInt(0);
        }
        return sh("fsck.exfat", "-n", p.getPath());
    }
}
