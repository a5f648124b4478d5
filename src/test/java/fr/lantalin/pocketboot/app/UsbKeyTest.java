package fr.lantalin.pocketboot.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import fr.lantalin.pocketboot.core.ScsiBlockDevice;
import fr.lantalin.pocketboot.stub.StandInKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

/** Règles de ScsiBlockDevice sur la clé de test, ouverte comme le fait l'application. */
@RunWith(RobolectricTestRunner.class)
public class UsbKeyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UsbDevice dev;

    private UsbDeviceConnection plug(boolean uas) throws IOException {
        // 64L << 20 is 67,108,864 bytes, and the third argument picks UAS over bulk-only. dev is
        // kept because UsbTransport.open needs both the connection and the device.
        dev = StandInKey.plug(tmp.newFile(), 64L << 20, uas, true);
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).openDevice(dev);
    }

    private ScsiBlockDevice bulkOnly() throws IOException {
        return new ScsiBlockDevice(UsbTransport.open(plug(false), dev, false));
    }

    /**
     * Each recorded entry is an int array holding the opcode, then the transfer length in bytes.
     * 0x28 is SCSI READ(10) and 0x35 is SYNCHRONIZE CACHE(10).
     */
    private static List<Integer> lengths(int op) {
        return StandInKey.seen.stream().filter(c -> c[0] == op).map(c -> c[1]).collect(Collectors.toList());
    }

    @Test
    public void transferErrorShrinksCommandThenGrowsBack() throws IOException {
        ScsiBlockDevice d = bulkOnly();
        byte[] a = new byte[1 << 20], b = new byte[a.length];
        new Random(1).nextBytes(a);
        // 2048 blocks of 512 bytes fill the 1 MiB buffer exactly.
        d.write(0, 2048, a, 0);
        StandInKey.failBig = 2; // 128 Kio : l'essai et sa reprise échouent
        // Cleared after the write, so only the commands sent by the read are counted.
        StandInKey.seen.clear();
        d.read(0, 2048, b, 0);
        assertArrayEquals(a, b);
        List<Integer> n = lengths(0x28);
        assertEquals(32 << 10, (int) n.get(0));  // un quart de la taille en échec
        // Sixteen 32 KiB reads cover 512 KiB, and the seventeenth, at index 16, is the first one
        // allowed to grow.
        assertEquals(32 << 10, (int) n.get(15));
        assertEquals(64 << 10, (int) n.get(16)); // après 16 réussites, jusqu'à la moitié
    }

    @Test
    public void scsiErrorsAreNotRetriedAndRefusedSyncIsSkipped() throws IOException {
        ScsiBlockDevice d = bulkOnly();
        StandInKey.seen.clear();
        try {
            d.read(d.blockCount() - 8, 16, new byte[16 * 512], 0); // 8 blocs au-delà de la fin
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Commande SCSI en erreur"));
        }
        // A single READ means the out-of-range SCSI failure was neither retried nor split like the
        // transfer error above.
        assertEquals(1, lengths(0x28).size());
        StandInKey.refuseSync = true;
        d.flush();
        d.flush();
        // Two flushes send one SYNCHRONIZE CACHE: once it has been refused, sync is not sent
        // again.
        assertEquals(1, lengths(0x35).size());
    }

    @Test
    public void refusedBlockSizeFailsToOpen() throws IOException {
        UsbDeviceConnection c = plug(false);
        // Set after plugging but before opening, so the refused size is met while ScsiBlockDevice
        // is constructed, and the error message ends with that value.
        StandInKey.blockSize = 520;
        try {
            new ScsiBlockDevice(UsbTransport.open(c, dev, false));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().endsWith(": 520"));
        }
    }

    @Test
    public void uasRoundTrip() throws IOException {
        UsbDeviceConnection c = plug(true);
        // Both must hold before a UAS transport is built on the connection.
        assertTrue(UsbTransport.hasUas(dev) && UasNative.available());
        ScsiBlockDevice d = new ScsiBlockDevice(UasTransport.open(c));
        byte[] a = new byte[3 * 512], b = new byte[a.length];
        new Random(2).nextBytes(a);
        // Three blocks starting at block 10 cover bytes 5120 to 6655.
        d.write(10, 3, a, 0);
        d.read(10, 3, b, 0);
        assertArrayEquals(a, b);
    }
}
