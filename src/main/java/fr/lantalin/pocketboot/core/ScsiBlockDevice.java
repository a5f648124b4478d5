package fr.lantalin.pocketboot.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * SCSI block device over a {@link BulkTransport}: Bulk-Only (CBW/CSW) framing,
 * or direct CDB execution when the transport is a {@link CommandTransport}.
 * <p>
 * READ(10)/WRITE(10). A command that fails at the transport level is retried
 * once after a transport reset; on repeated transfer errors the per-command
 * size shrinks, then grows back after a run of successful chunks.
 */
public final class ScsiBlockDevice implements BlockDevice {

    private static final int CBW_SIG = 0x43425355, CSW_SIG = 0x53425355;
    private static final int CHUNK = 16 * 1024; // size of each bulk transfer in the data phase
    private final BulkTransport t;
    private int tag = 1;
    private int timeout = 20_000;
    private boolean probing;
    private final Info info = new Info();
    private long blocks;
    private int bs;
    private int maxBlocks; // maximum command size (bytes/bs), possibly reduced after a transfer error
    private int ceilBlocks;         // ceiling that grow() may return to
    private int okRun;          // consecutive successes (to grow maxBlocks back)
    private boolean noSync; // after a SYNCHRONIZE CACHE rejected by the key,
                            // skip the call and keep going

    public ScsiBlockDevice(BulkTransport transport) throws IOException {
        this.t = transport;
        // TEST UNIT READY, retried. Repeated send failures stop the attempts
        // at the transport's limit, and the second one triggers a deep reset.
        IOException last=null;
        this.timeout=3_000;
        int usbFails=0; boolean deepTried=false;
        for(int i=0;i<10;i++){
            long tt=System.nanoTime();
            try{command(new byte[]{0x00,0,0,0,0,0},null,0,0,false);last=null;
                Trace.t("TEST UNIT READY essai "+(i+1)+(""+((System.nanoTime()-tt)/1_000_000)+""));break;}
            catch(IOException e){last=e;
                Trace.t("TEST UNIT READY essai "+(i+1)+(" : échec en "
                        +((System.nanoTime()-tt)/1_000_000)+"")+e.getMessage());
                String em=e.getMessage();
                if(em!=null&&em.startsWith("Échec d'envoi")){usbFails++;
                    if(usbFails>=transport.usbFailLimit())break;
                    if(usbFails==2&&!deepTried){deepTried=true;transport.deepReset();}}
                try{Thread.sleep(300);}catch(InterruptedException ie){Thread.currentThread().interrupt();}}}
        if(last!=null)throw last;
        this.timeout=8_000;

        byte[] c=new byte[8];
        long tc=System.nanoTime();
        command(new byte[]{0x25,0,0,0,0,0,0,0,0,0},c,0,8,true);
        Trace.t("READ CAPACITY : "+((System.nanoTime()-tc)/1_000_000)+"");
        long last32=be32(c,0)&0xFFFFFFFFL;
        bs=be32(c,4);
        if(last32==0xFFFFFFFFL) throw new IOException("Clé de plus de 2 To : non gérée");
        if(bs<512||bs>4096||(bs&(bs-1))!=0) throw new IOException("Taille de secteur inattendue : "+bs);
        blocks=last32+1;
        Trace.t("capacité : "+blocks+" secteurs de "+bs+" octets");

        // Maximum size of ONE command, in bytes: the CommandTransport's own
        // limit, otherwise 128 KiB.
        int maxBytes=(t instanceof CommandTransport)?((CommandTransport)t).maxTransferBytes():128*1024;
        maxBlocks=Math.max(1,maxBytes/bs);
        Trace.t("taille maximale par commande : "+(maxBytes/1024)+"");
        // Ceiling that the adaptive regrowth (grow) may come back to;
        // lowered by shrink() after a failed chunk.
        ceilBlocks=maxBlocks;
        long tp=System.nanoTime();probe();Trace.t(("interrogations facultatives (INQUIRY) : "+((System.nanoTime()-tp)/1_000_000)+" ms, produit="+info.vendor.trim()+" "+info.product.trim())); this.timeout=20_000;
    }

    public Info info(){return info;}
    private static String ascii(byte[] b,int o,int n){
        return new String(b,o,n,StandardCharsets.US_ASCII)
                .replaceAll("","").trim();}
    /** Optional interrogations (INQUIRY, VPD pages, rotation): some devices
     *  do not respond to them and would cost a full timeout each, hence a
     *  short timeout and a single try for this block; failures are ignored. */
    private void probe(){
        int save=timeout;timeout=1500;probing=true;
        try{
            byte[] s=new byte[36];
            command(new byte[]{0x12,0,0,0,36,0},s,0,36,true,true);
            info.deviceType=s[0]&0x1F;info.removable=(s[1]&0x80)!=0;info.version=s[2]&0xFF;
            info.vendor=ascii(s,8,8);info.product=ascii(s,16,16);info.revision=ascii(s,32,4);
            if(info.version<5)return; // VPD pages serial/rotation are SPC-3+
        // VPD page list: decides which pages to ask for
            byte[] l=new byte[16];
            command(new byte[]{0x12,1,0,0,16,0},l,0,16,true,true);
        int np=l[3]&0xFF;boolean hasSn=false,hasRot=false;
            for(int i=0;i<Math.min(np,12);i++){int p=l[4+i]&0xFF;
            if(p==0xB1)hasRot=true;if(p==0x80)hasSn=true;}
            if(hasSn)try{byte[]u=new byte[64];
                command(new byte[]{0x12,1,(byte)0x80,0,64,0},u,0,64,true,true);
                info.serial=ascii(u,4,Math.min(u[3]&0xFF,60));}catch(IOException ignored){}
            if(hasRot){byte[]r=new byte[64];
            command(new byte[]{0x12,1,(byte)0xB1,0,64,0},r,0,64,true,true);
            info.rotation=((r[4]&0xFF)<<8)|(r[5]&0xFF);}
        }catch(IOException ignored){}finally{probing=false;timeout=save;}
    }
    @Override public int blockSize(){return bs;}
    @Override public long blockCount(){return blocks;}

    @Override
    public void read(long lba, int count, byte[] buf, int off) throws IOException {
        while (count > 0) {
            int n = Math.min(count, maxBlocks);
            try {
                command(rw(0x28, lba, n), buf, off, n * bs, true);
            } catch (IOException e) {
                if (!shrink(e, n)) throw e;
                continue; // retry the chunk at a reduced size
            }
            grow();
            lba += n; count -= n; off += n * bs;
        }
    }

    @Override
    public void write(long lba, int count, byte[] buf, int off) throws IOException {
        while (count > 0) {
            int n = Math.min(count, maxBlocks);
            try {
                command(rw(0x2A, lba, n), buf, off, n * bs, false);
            } catch (IOException e) {
                if (!shrink(e, n)) throw e;
                continue; // retry the chunk at a reduced size
            }
            Meter.usb((long) n * bs);
            grow();
            lba += n; count -= n; off += n * bs;
        }
    }

    /**
     * SYNCHRONIZE CACHE (SBC, code 0x35). If the key rejects it with a
     * matching SCSI error, the rejection is logged and later calls are
     * skipped.
     */
    @Override
    public void flush() throws IOException {
        if(noSync)return;
        try{command(new byte[]{0x35,0,0,0,0,0,0,0,0,0},null,0,0,false);}
        catch(IOException e){
            String m=e.getMessage();
            // SCSI answer (not transport) rejected: stop sending it.
            if(m!=null&&m.startsWith("Commande SCSI en erreur")&&
               (m.contains("24/00")||m.contains("")||m.contains("05,"))){
                noSync=true;
                Trace.t("SYNCHRONIZE CACHE refusé par la clé ("+m+") : ignoré pour la suite");
                return;}
            throw e;}
    }

    /**
     * Recover from a failed chunk. Returns true if the transfer may be
     * retried at a smaller size; false if nothing more can be done (the
     * caller rethrows). A SCSI-reported error is not retried: it propagates.
     */
    private boolean shrink(IOException e, int n) {
        if (Cancel.requested()) return false; // cancellation: no retry at a smaller size
        String m=e.getMessage();
        if(m!=null&&m.startsWith("Commande SCSI en erreur")) return false;
        int floor = Math.max(1, 4096 / bs);     // never below 4 KiB/command
        if (n <= floor) return false;           // already at the floor
        ceilBlocks = Math.max(floor, Math.min(ceilBlocks, n / 2)); // never return above what failed
        maxBlocks = Math.max(floor, n / 4);     // drop to a quarter of the failed size;
        // grow() brings it back after 16 successful chunks in a row.
        okRun = 0;
        t.resetRecovery();
        try{ Thread.sleep(300);}catch(InterruptedException ie){Thread.currentThread().interrupt();}
        return true;
    }

    /** 16 chunks consecutively without error → allow the size to grow back. */
    private void grow() {
        if (maxBlocks >= ceilBlocks) return;
        if (++okRun >= 16) {
            okRun = 0;
            maxBlocks = Math.min(ceilBlocks, maxBlocks * 2);
        }
    }

    private static byte[] rw(int op, long lba, int n) {
        byte[] cb = new byte[10];
        cb[0] = (byte) op; // 0x28=READ(10), 0x2A=WRITE(10)
        cb[2] = (byte) (lba >>> 24); cb[3] = (byte) (lba >>> 16);
        cb[4] = (byte) (lba >>> 8);  cb[5] = (byte) lba;
        cb[7] = (byte) (n >>> 8); cb[8] = (byte) n;
        return cb;
    }

    private void command(byte[] cb, byte[] data, int off, int len, boolean in) throws IOException{command(cb,data,off,len,in,false);}
    private void command(byte[] cb, byte[] data, int off, int len, boolean in, boolean shortOk) throws IOException {
        Cancel.check();
        if (probing) {
            // Optional probe: a single try, no retry. Log it, reset the
            // transport and let the caller move on.
            try { commandOnce(cb, data, off, len, in, shortOk); }
            catch (IOException e) {
                Trace.t("commande facultative 0x"+Integer.toHexString(cb[0]&0xFF)
                        +" sans réponse : "+e.getMessage());
                t.resetRecovery();
                throw e;
            }
            return;
        }
        try {
            commandOnce(cb, data, off, len, in, shortOk);
        } catch (IOException e) {
            if (Cancel.requested()) throw new Cancel.Stopped(); // cancelled: stop here
            String m=e.getMessage();
            if(m!=null&&m.startsWith("Commande SCSI en erreur")) throw e; // the device decides → straight away
            Trace.t("commande 0x"+Integer.toHexString(cb[0]&0xFF)+" en échec ("+m+"");
            // Transport error: reset the transport and do ONE retry.
            t.resetRecovery();
            try{Thread.sleep(300);}catch(InterruptedException ie){Thread.currentThread().interrupt();}
            commandOnce(cb, data, off, len, in, shortOk);
        }
    }

    /** One CDB through a {@link CommandTransport}, without the Bulk-Only
     *  CBW/CSW container. Errors are reported as in commandOnce. */
    private void uasOnce(CommandTransport ct, byte[] cb, byte[] data, int off, int len, boolean in, boolean shortOk) throws IOException {
        byte[] sense = new byte[18]; int[] act = new int[1];
        int st = ct.execute(cb, data, off, len, in, timeout, sense, act);
        if (st < 0) throw new IOException("Échec d'envoi de la commande USB (UAS : "+ct.lastError()+")");
        if (st != 0) { // non-zero status: the device reports an error
            String se = String.format("", sense[2]&15, sense[12]&0xFF, sense[13]&0xFF);
            long lba=(cb.length>=10)?(be32(cb,2)&0xFFFFFFFFL):-1;
            Trace.t(String.format("SCSI 0x%02X lba=%d longueur=%d : erreur UAS, état %02X (%s)",
                    cb[0]&0xFF, lba, len, st, se));
            throw new IOException("Commande SCSI en erreur (" + se + ")");
        }
        if (in && !shortOk && len > 0 && act[0] < len)
            throw new IOException("Échec du transfert de données USB (UAS : "+act[0]+"/"+len+" octets)");
    }

    private void commandOnce(byte[] cb, byte[] data, int off, int len, boolean in, boolean shortOk)
            throws IOException {
        if (t instanceof CommandTransport) {
            uasOnce((CommandTransport) t, cb, data, off, len, in, shortOk);
            return;
        }
        int tg = tag++;
        byte[] cbw = new byte[31];
        le32(cbw, 0, CBW_SIG);
        le32(cbw, 4, tg);
        le32(cbw, 8, len);
        cbw[12] = (byte) ((in && len > 0) ? 0x80 : 0x00);
        cbw[14] = (byte) cb.length;
        System.arraycopy(cb, 0, cbw, 15, cb.length);
        if (t.bulkOut(cbw, 0, 31, timeout) != 31) throw new IOException("Échec d'envoi de la commande USB");
        for (int done = 0; done < len; ) {
            int chunk = Math.min(CHUNK, len - done);
            int r = in ? t.bulkIn(data, off + done, chunk, timeout)
                    : t.bulkOut(data, off + done, chunk, timeout);
            if (shortOk && r >= 0 && r < chunk) break; // short reply accepted for this command
            if (r <= 0) throw new IOException("Échec du transfert de données USB");
            done += r;
        }
        // Read the CSW, a second time if the first read did not return 13 bytes.
        byte[] csw = new byte[13];
        int r = t.bulkIn(csw, 0, 13, timeout);
        if (r != 13) r = t.bulkIn(csw, 0, 13, timeout);
        if (r != 13 || le32i(csw, 0) != CSW_SIG || le32i(csw, 4) != tg)
            throw new IOException("Réponse USB invalide (op "+String.format("", cb[0]&0xFF)+", "+len+" o, lecture "+r+")");
        if (csw[12] != 0){
            String s=requestSense();
            long lba=(cb.length>=10)?(be32(cb,2)&0xFFFFFFFFL):-1;
            Trace.t(String.format("SCSI 0x%02X lba=%d longueur=%d : erreur (%s)",
                    cb[0]&0xFF,lba,len,s));
            throw new IOException("Commande SCSI en erreur ("+s+")");}
    }

    /** REQUEST SENSE after a failed command, to describe the error. */
    private String requestSense(){try{
        byte[] cb={0x03,0,0,0,18,0};
        byte[] cbw=new byte[31];
        le32(cbw,0,CBW_SIG);le32(cbw,4,tag++);le32(cbw,8,18);
        cbw[12]=(byte)0x80;cbw[14]=6;System.arraycopy(cb,0,cbw,15,6);
        t.bulkOut(cbw,0,31,20_000);
        byte[] s=new byte[18];t.bulkIn(s,0,18,20_000);
        byte[] csw=new byte[13];t.bulkIn(csw,0,13,20_000);
        return String.format("",s[2]&15,s[12]&0xFF,s[13]&0xFF);
    }catch(IOException e){return"détail indisponible";}}
    private static int be32(byte[]b,int o){return((b[o]&0xFF)<<24)|((b[o+1]&0xFF)<<16)|((b[o+2]&0xFF)<<8)|(b[o+3]&0xFF);}

    private static void le32(byte[] b, int o, int v) {
        b[o] = (byte) v; b[o + 1] = (byte) (v >>> 8); b[o + 2] = (byte) (v >>> 16); b[o + 3] = (byte) (v >>> 24);
    }
    private static int le32i(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }

    /** Identification gathered from INQUIRY and the optional VPD pages. */
    public static final class Info {
        public String vendor="";public String product="";public String revision="";public String serial="";
        public boolean removable;public int version;public int deviceType=-1;public int rotation=-1;
    }
}
