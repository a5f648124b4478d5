package fr.lantalin.pocketboot.core;

/** Recommandation de seuil de batterie de départ et d'ordre de grandeur de
 * durée, à partir des statistiques (p50/p90) d'un profil. Sans données, le
 * seuil par défaut du mode s'applique. */
public final class BatteryAdvice {

    /** Statistiques d'un profil. s==null ou scope "none" = sans données.
     * Les champs p50/p90 valent NaN quand ils sont inconnus. */
    public static final class Stats {
        public String scope = "none", netScope = "all";
        public int n, nDrain, nMah, nWr, nDl;
        public double secPerGibP50 = Double.NaN;
        public double dlKibpsP50 = Double.NaN, wrKibpsP50 = Double.NaN;
        public double drainPerGibP90 = Double.NaN, mahPerGibP90 = Double.NaN;
    }

    /** Seuil de départ quand il n'y a pas assez de données. */
    public static int defaultPercent(String mode) {
        return "stage".equals(mode) ? 45 : "phone".equals(mode) ? 35 : 25;
    }

    // etaSeconds vaut -1 sans données et croît avec la taille de l'image.
    public static final class Advice {
        public int minPercent;
        public long etaSeconds = -1;
        public boolean fromData;
        public boolean capLimited;        // le seuil dépasse la limite de charge du téléphone
        public boolean hubRecommended;    // seuil haut, limite de charge ou durée longue
        public int samples;               // échantillons du profil
        public String scope = "none";
    }

    public static Advice recommend(Stats s, long isoBytes, String mode,
                                   int ownCapMah, int chargeLimit) {
        Advice a = new Advice();
        a.minPercent = defaultPercent(mode);
        // Floored at 0.1 GiB so that tiny or zero-byte images still get a nonzero need and
        // duration. For example, 512 MiB gives 0.5.
        double gib = Math.max(0.1, isoBytes / (1024.0 * 1024 * 1024));
        if (s != null && !"none".equals(s.scope)) {
            a.scope = s.scope;
            a.samples = s.n;
            if (s.n >= 3) {
                // This is KiB per GiB. At a p50 write rate of 20480 KiB/s, 1 GiB takes 1048576 /
                // 20480 ≈ 51 s.
                final double KIB_PER_GIB = 1024.0 * 1024.0;   // KiB/Gio
                boolean hasWr = s.nWr >= 3 && s.wrKibpsP50 > 0;
                boolean hasDl = s.nDl >= 3 && s.dlKibpsP50 > 0;
                // durée estimée à partir des débits par phase ; repli sur
                // secPerGibP50 global.
                if ("stage".equals(mode) && hasWr && hasDl)
                    a.etaSeconds = Math.round(KIB_PER_GIB * gib / s.dlKibpsP50
                            + KIB_PER_GIB * gib / s.wrKibpsP50);
                else if (!"stage".equals(mode) && hasWr)
                    a.etaSeconds = Math.round(KIB_PER_GIB * gib / s.wrKibpsP50);
                else if (!Double.isNaN(s.secPerGibP50))
                    a.etaSeconds = Math.round(s.secPerGibP50 * gib);
            }
            // besoin = consommation p90 × 1,3 + 10 points de marge
            double chargeNeed = Double.NaN;
            // The mAh path wins when there are enough samples and the phone capacity is known.
            // Example: 300 mAh/GiB, 2 GiB, 4000 mAh gives 780 / 4000 × 100 = 19.5, rounded up to
            // 20, plus 10 = 30 %.
            if (s.nMah >= 3 && !Double.isNaN(s.mahPerGibP90) && ownCapMah > 0) {
                chargeNeed = Math.ceil(s.mahPerGibP90 * gib * 1.3 / ownCapMah * 100.0) + 10.0;
            } else if (s.nDrain >= 3 && !Double.isNaN(s.drainPerGibP90)) {
                chargeNeed = Math.ceil(s.drainPerGibP90 * gib * 1.3) + 10.0;
            }
            if (!Double.isNaN(chargeNeed)) {
                // Whatever the data say, the threshold stays within 20..95.
                a.minPercent = (int) Math.max(20, Math.min(95, chargeNeed));
                a.fromData = true;
            }
        }
        // Only a real limit below 100 counts, with a 3-point margin. A limit of 80 flags
        // thresholds of 78 and up.
        a.capLimited = chargeLimit > 0 && chargeLimit < 100 && a.minPercent > chargeLimit - 3;
        // 45 min = 2700 s. The -1 "no estimate" value never triggers this.
        a.hubRecommended = a.capLimited || a.minPercent >= 70 || a.etaSeconds > 45 * 60;
        return a;
    }

    private BatteryAdvice() {}
}
