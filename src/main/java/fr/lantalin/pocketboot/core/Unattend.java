package fr.lantalin.pocketboot.core;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Génère le {@code autounattend.xml} de PocketBoot et les fichiers exécutés au premier
 *  démarrage de Windows installé. */
public final class Unattend {

    public static final String FILE          = "autounattend.xml";
    public static final String DEFAULT_NAME  = "Utilisateur";

    /** Clés génériques publiques : elles choisissent l'édition à installer. */
    public static final String KEY_PRO  = "W269N-WFGWX-YVC9B-4J6C9-T83GX";
    public static final String KEY_HOME = "TX9XD-98N7V-6WMQ6-BX7FG-H8Q99";

    private Unattend() {}

    /** Nom de compte Windows valide : retire les caractères de contrôle et interdits ainsi
     *  que les points finaux, tronque à 20 caractères. Vide → {@link #DEFAULT_NAME}. */
    public static String sanitizeName(String raw) {
        StringBuilder sb = new StringBuilder();
        if (raw != null) {
            for (char c : raw.trim().toCharArray()) {
                // Characters below 0x20 (tab, newline, other controls) and the listed punctuation
                // are dropped. Everything else, accented letters included, is kept.
                if (c >= 0x20 && "\"/\\[]:;|=,+*?<>@%&'".indexOf(c) < 0) sb.append(c);
            }
        }
        String s = sb.toString().trim();
        // The trim after the cut removes a space that the 20-character limit leaves at the end.
        if (s.length() > 20) s = s.substring(0, 20).trim();
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1).trim();
        return s.isEmpty() ? DEFAULT_NAME : s;
    }

    /** Réglages régionaux : {culture, input locale "xxxx:KLID", fuseau Windows}.
     *  Fuseau null = non réglé. */
    public static final String[][] LOCALES = {
            {"fr-FR", "040c:0000040c", "Romance Standard Time"},
            {"en-GB", "0809:00000809", "GMT Standard Time"},
            {"en-US", "0409:00000409", null},
            {"de-DE", "0407:00000407", "W. Europe Standard Time"},
            {"es-ES", "0c0a:0000040a", "Romance Standard Time"},
            {"it-IT", "0410:00000410", "W. Europe Standard Time"},
            {"pt-PT", "0816:00000816", "GMT Standard Time"},
    };

    /** Une RunSynchronousCommand {@code reg.exe add … /t REG_DWORD … /f}. */
    private static String reg(int order, String key, String value, int data) {
        // key, value and data go into the XML unescaped. Every caller in this class passes
        // constant names free of XML special characters.
        return "        <RunSynchronousCommand wcm:action=\"add\"><Order>" + order
                + "</Order><Path>reg.exe add \"" + key + "\" /v " + value
                + " /t REG_DWORD /d " + data + " /f</Path></RunSynchronousCommand>\n";
    }

    /** Options de génération. */
    public static final class Options {
        public String  accountName  = DEFAULT_NAME;
        /**
         * Any negative or too-large index counts as unset in build.
         */
        public int     locale       = -1;      // index dans LOCALES, -1 = non réglé
        /** "pro" / "home" / null : édition choisie par clé générique ; null = aucune clé. */
        public String  edition      = null;
        /** Couper les mises à jour automatiques et exclure les pilotes de Windows Update. */
        public boolean pauseUpdates = false;
        /** Connexion automatique une fois au premier démarrage, puis script firstlogon. */
        public boolean autoLogon     = false;
        public String  password;
        /** Avec autoLogon : le mot de passe du compte est vidé au premier démarrage. */
        public boolean tempPassword;
        public String  computerName  = null; // null = Windows génère son nom comme d'habitude
        /** Contourner les contrôles TPM, Secure Boot, RAM et CPU de Windows 11
         *  (clés {@code HKLM\\SYSTEM\\Setup\\LabConfig}). */
        public boolean skipChecks    = false;
        /** SSID du réseau à connecter au premier démarrage. null = pas de Wi-Fi.
         *  La clé est écrite en clair dans le profil Wi-Fi. */
        public String  wifiSsid      = null;
        /** Clé Wi-Fi du réseau ; null = vide. */
        public String  wifiPassword;
        /** Authentification : 0 = WPA2 puis WPA3, 1 = WPA2-Personal, 2 = WPA3-Personal. */
        public int     wifiAuth      = 0;
    }

    /** Nom d'ordinateur : ne garde que lettres, chiffres et tiret (espace et « _ » deviennent
     *  des tirets), sans tiret au début ni à la fin, 15 caractères au plus. null si vide ou
     *  entièrement numérique. */
    public static String sanitizeComputer(String raw) {
        StringBuilder sb = new StringBuilder();
        if (raw != null) {
            for (char c : raw.trim().toCharArray()) {
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-') {
                    sb.append(c);
                } else if (c == ' ' || c == '_') {
                    sb.append('-');
                }
            }
        }
        String s = sb.toString();
        while (s.startsWith("-")) s = s.substring(1);
        // Leading dashes are stripped before the cut and trailing ones after it, because the cut
        // can expose a new trailing dash. For example, "abcdefghijklmn_x" becomes
        // "abcdefghijklmn-x" (16 chars), is cut to "abcdefghijklmn-", then ends as
        // "abcdefghijklmn".
        if (s.length() > 15) s = s.substring(0, 15);
        while (s.endsWith("-")) s = s.substring(0, s.length() - 1);
        // An all-digit result such as "12345" is treated like an empty one: null, and no
        // ComputerName element is written.
        if (s.isEmpty() || s.matches("[0-9]+")) return null;
        return s;
    }

    /** XML avec les options par défaut et le nom de compte donné. */
    public static String build(String accountName) {
        Options o = new Options();
        o.accountName = accountName;
        return build(o);
    }

    public static String build(Options o) {
        final String n = sanitizeName(o.accountName);
        final String pc = sanitizeComputer(o.computerName);
        // An out-of-range index behaves like -1, so no regional settings are written in any pass.
        final String[] loc = (o.locale >= 0 && o.locale < LOCALES.length) ? LOCALES[o.locale] : null;
        // Only an exact lower-case match counts. "Pro" or any other value means no product key and
        // no UserData.
        final String key = "pro".equals(o.edition) ? KEY_PRO
                        : "home".equals(o.edition) ? KEY_HOME : null;
        final StringBuilder x = new StringBuilder();
        x.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        x.append("<unattend xmlns=\"urn:schemas-microsoft-com:unattend\">\n");
        // Passe windowsPE : langue du programme d'installation, choix de l'édition et
        // contournement des contrôles d'éligibilité Windows 11.
        if (loc != null || key != null || o.skipChecks) {
            x.append("  <settings pass=\"windowsPE\">\n");
            if (loc != null) {
                // NS ends with ">\n", which closes the opening tag, so child elements follow in
                // the same append.
                x.append("    <component name=\"Microsoft-Windows-International-Core-WinPE\""
                        + NS + "      <SetupUILanguage><UILanguage>")
                        .append(loc[0]).append("</UILanguage></SetupUILanguage>\n");
                x.append("      <InputLocale>").append(loc[1]).append("</InputLocale>\n");
                x.append("      <SystemLocale>").append(loc[0]).append("</SystemLocale>\n");
                x.append("      <UILanguage>").append(loc[0]).append("</UILanguage>\n");
                x.append("      <UserLocale>").append(loc[0]).append("</UserLocale>\n");
                x.append("    </component>\n");
            }
            if (key != null || o.skipChecks) {
                x.append("    <component name=\"Microsoft-Windows-Setup\"" + NS);
                if (o.skipChecks) {
                    x.append("      <RunSynchronous>\n");
                    // Order starts at 1 in each RunSynchronous block, and ord++ keeps it
                    // consecutive, so adding a reg line needs no renumbering.
                    int ord = 1;
                    String lab = "HKLM\\SYSTEM\\Setup\\LabConfig";
                    x.append(reg(ord++, lab, "BypassTPMCheck",        1));
                    x.append(reg(ord++, lab, "BypassSecureBootCheck", 1));
                    x.append(reg(ord++, lab, "BypassRAMCheck",        1));
                    x.append(reg(ord++, lab, "BypassCPUCheck",        1));
                    x.append("      </RunSynchronous>\n");
                }
                if (key != null) {
                    x.append("      <UserData>\n");
                    x.append("        <AcceptEula>true</AcceptEula>\n");
                    x.append("        <ProductKey><Key>").append(key)
                            .append("</Key><WillShowUI>OnError</WillShowUI></ProductKey>\n");
                    x.append("      </UserData>\n");
                }
                x.append("    </component>\n");
            }
            x.append("  </settings>\n");
        }

        // Passe specialize : installation sans réseau exigé (BypassNRO), pas d'applis
        // suggérées, pas d'écran de confidentialité, Edge sans premier lancement.
        x.append("  <settings pass=\"specialize\">\n");
        x.append("    <component name=\"Microsoft-Windows-Deployment\"" + NS);
        x.append("      <RunSynchronous>\n");
        String pol = "HKLM\\SOFTWARE\\Policies\\Microsoft\\Windows";
        // Same numbering in specialize: the five fixed keys take 1 to 5, and the optional update
        // keys take 6 and 7.
        int ord = 1;
        x.append(reg(ord++, "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\OOBE", "BypassNRO", 1));
        x.append(reg(ord++, pol + "\\CloudContent", "DisableWindowsConsumerFeatures", 1));
        x.append(reg(ord++, pol + "\\CloudContent", "DisableSoftLanding", 1));
        x.append(reg(ord++, pol + "\\OOBE", "DisablePrivacyExperience", 1));
        x.append(reg(ord++, "HKLM\\SOFTWARE\\Policies\\Microsoft\\Edge", "HideFirstRunExperience", 1));
        if (o.pauseUpdates) {
            // Mises à jour automatiques coupées, pilotes exclus de Windows Update.
            x.append(reg(ord++, pol + "\\WindowsUpdate\\AU", "NoAutoUpdate", 1));
            x.append(reg(ord++, pol + "\\WindowsUpdate", "ExcludeWUDriversInQualityUpdate", 1));
        }
        x.append("      </RunSynchronous>\n");
        x.append("    </component>\n");
        // The component is written only if it gets at least one child. en-US has a null time zone,
        // so with it and no computer name the component is left out.
        if (pc != null || (loc != null && loc[2] != null)) {
            // Nom de l'ordinateur et fuseau horaire.
            x.append("    <component name=\"Microsoft-Windows-Shell-Setup\"" + NS);
            // pc holds only letters, digits and dashes, so it needs no escaping.
            if (pc != null) x.append("      <ComputerName>").append(pc).append("</ComputerName>\n");
            if (loc != null && loc[2] != null)
                x.append("      <TimeZone>").append(loc[2]).append("</TimeZone>\n");
            x.append("    </component>\n");
        }
        x.append("  </settings>\n");
        x.append("  <settings pass=\"oobeSystem\">\n");
        // Réglages régionaux du Windows installé.
        if (loc != null) {
            x.append("    <component name=\"Microsoft-Windows-International-Core\"" + NS);
            x.append("      <InputLocale>").append(loc[1]).append("</InputLocale>\n");
            x.append("      <SystemLocale>").append(loc[0]).append("</SystemLocale>\n");
            x.append("      <UILanguage>").append(loc[0]).append("</UILanguage>\n");
            x.append("      <UserLocale>").append(loc[0]).append("</UserLocale>\n");
            x.append("    </component>\n");
        }
        x.append("    <component name=\"Microsoft-Windows-Shell-Setup\"" + NS);
        x.append("      <OOBE>\n");
        x.append("        <HideEULAPage>true</HideEULAPage>\n");
        x.append("        <HideOEMRegistrationScreen>true</HideOEMRegistrationScreen>\n");
        x.append("        <HideOnlineAccountScreens>true</HideOnlineAccountScreens>\n");
        x.append("        <HideWirelessSetupInOOBE>true</HideWirelessSetupInOOBE>\n");
        x.append("        <ProtectYourPC>3</ProtectYourPC>\n");
        x.append("      </OOBE>\n");
        x.append("      <UserAccounts>\n");
        x.append("        <LocalAccounts>\n");
        x.append("          <LocalAccount wcm:action=\"add\">\n");
        String pwXml = "";
        // The password is written only with autoLogon. Without it, the account gets no Password
        // element. pwXml is reused verbatim in AutoLogon, so both places carry the same value.
        if (o.autoLogon && o.password != null && o.password.length() > 0) {
            pwXml = "<Password><Value>" + xmlEsc(o.password) + "</Value><PlainText>true</PlainText></Password>";
        }
        if (pwXml.length() > 0) x.append("            ").append(pwXml).append("\n");
        // n is written without escaping because sanitizeName drops & < > " and ', which leaves it
        // valid XML text.
        x.append("            <Name>").append(n).append("</Name>\n");
        x.append("            <DisplayName>").append(n).append("</DisplayName>\n");
        x.append("            <Group>Administrators</Group>\n");
        x.append("          </LocalAccount>\n");
        x.append("        </LocalAccounts>\n");
        x.append("      </UserAccounts>\n");
        if (o.autoLogon) {
            // Connexion automatique une seule fois ; mot de passe vide si aucun n'est donné.
            x.append("      <AutoLogon>\n");
            x.append("        <Enabled>true</Enabled>\n");
            x.append("        <LogonCount>1</LogonCount>\n");
            x.append("        <Username>").append(n).append("</Username>\n");
            // With autoLogon but no password given, AutoLogon still gets an explicit empty
            // password.
            x.append("        ").append(pwXml.length() > 0 ? pwXml
                    : "<Password><Value></Value><PlainText>true</PlainText></Password>").append("\n");
            x.append("      </AutoLogon>\n");
        }
        // Un seul script au premier logon : Wi-Fi puis nettoyage.
        if (o.autoLogon || o.wifiSsid != null) {
            // &amp; is the escaped PowerShell call operator. The file's text is loaded and run as
            // a script block instead of being invoked by path. This is the only first-logon
            // command; wifi.ps1 is started from inside that script.
            x.append("      <FirstLogonCommands><SynchronousCommand wcm:action=\"add\"><Order>1</Order>"
                    + "<CommandLine>powershell.exe -NoProfile -Command \"&amp; ([ScriptBlock]::Create"
                    + "((Get-Content -LiteralPath 'C:\\PocketBoot\\firstlogon.ps1' -Raw)))\"</CommandLine>"
                    + "<Description>PocketBoot</Description></SynchronousCommand></FirstLogonCommands>\n");
        }
        x.append("    </component>\n");
        x.append("  </settings>\n");
        // firstlogon.ps1 deletes an autounattend.xml on another drive only if its text contains
        // "PocketBoot". This comment puts that marker in every generated file, including those
        // with no FirstLogonCommands description.
        x.append("  <!-- PocketBoot -->\n");
        x.append("</unattend>\n");
        return x.toString();
    }

    /** Script du premier logon : lance wifi.ps1 en arrière-plan s'il est présent, vide le
     *  mot de passe provisoire si demandé, efface autounattend.xml et {@code $OEM$} des
     *  lecteurs PocketBoot ainsi que les copies de Panther, puis, sans Wi-Fi, supprime
     *  C:\PocketBoot. */
    private static final String FIRST_LOGON =
            "# PocketBoot : premiere ouverture de session (Wi-Fi, mot de passe provisoire, nettoyage)\n"
          + "$ErrorActionPreference = 'SilentlyContinue'\n"
          + "$dir = 'C:\\PocketBoot'\n"
          + "$nom = '__NAME__'\n"
          + "$vider = __RESET__\n"
          // Écrase le contenu du fichier par des zéros avant de le supprimer.
          + "function Effacer([string]$f) {\n"
          + "    try {\n"
          + "        $len = (Get-Item -LiteralPath $f -Force).Length\n"
          + "        if ($len -gt 0) {\n"
          + "            $fs = [IO.File]::Open($f, 'Open', 'Write')\n"
          + "            $fs.Write((New-Object byte[] $len), 0, $len); $fs.Flush(); $fs.Dispose()\n"
          + "        }\n"
          + "    } catch { }\n"
          + "    Remove-Item -LiteralPath $f -Force\n"
          + "}\n"
          + "$travailWifi = Test-Path -LiteralPath (Join-Path $dir 'wifi.ps1')\n"
          + "if ($travailWifi) { Start-Process powershell.exe -WindowStyle Hidden -ArgumentList '-NoProfile', '-Command', \"& ([ScriptBlock]::Create((Get-Content -LiteralPath '$dir\\wifi.ps1' -Raw)))\" }\n"
          + "if ($vider) { cmd.exe /c \"net user \"\"$nom\"\" \"\"\"\"\" | Out-Null }\n"
          + "foreach ($d in (Get-PSDrive -PSProvider FileSystem)) {\n"
          + "    $r = $d.Root\n"
          + "    if ($r -eq ($env:SystemDrive + '\\')) { continue }\n"
          + "    $a = Join-Path $r 'autounattend.xml'\n"
          + "    if ((Test-Path -LiteralPath $a) -and (Select-String -LiteralPath $a -Pattern 'PocketBoot' -Quiet)) {\n"
          + "        Effacer $a\n"
          + "        $o = Join-Path $r 'sources\\$OEM$'\n"
          + "        if (Test-Path -LiteralPath $o) {\n"
          + "            Get-ChildItem -LiteralPath $o -Recurse -File -Force | ForEach-Object { Effacer $_.FullName }\n"
          + "            Remove-Item -LiteralPath $o -Recurse -Force\n"
          + "        }\n"
          + "    }\n"
          + "}\n"
          + "foreach ($f in 'unattend.xml', 'autounattend.xml') {\n"
          + "    $p = Join-Path 'C:\\Windows\\Panther' $f\n"
          + "    if (Test-Path -LiteralPath $p) { Effacer $p }\n"
          + "}\n"
          + "Get-ChildItem -LiteralPath 'C:\\Windows\\Panther\\UnattendGC' -File -Force | ForEach-Object { Effacer $_.FullName }\n"
          // Sans Wi-Fi, on supprime aussi le dossier de travail, en différé car ce script
          // peut encore y tourner.
          + "if (-not $travailWifi) {\n"
          + "    Get-ChildItem -LiteralPath $dir -File -Force | Where-Object { $_.FullName -ne $PSCommandPath } | ForEach-Object { Effacer $_.FullName }\n"
          + "    Start-Process powershell.exe -WindowStyle Hidden -ArgumentList '-NoProfile', '-Command', \"Start-Sleep 3; Remove-Item -LiteralPath '$dir' -Recurse -Force\"\n"
          + "}\n";

    /** Connexion Wi-Fi du premier démarrage, lancée en arrière-plan par firstlogon.ps1.
     *  Attend jusqu'à 12 minutes qu'une carte Wi-Fi soit détectée, ajoute chaque profil
     *  wifi*.xml avec netsh, se connecte et vérifie Internet (TCP 1.1.1.1:443). Journal dans
     *  C:\Windows\Temp\PocketBoot-wifi.log ; C:\PocketBoot est ensuite supprimé. */
    private static final String WIFI_SCRIPT =
            "# PocketBoot : connexion Wi-Fi apres la premiere ouverture de session (patiente jusqu'a 12 minutes que la carte Wi-Fi soit prete)\n"
          + "$ErrorActionPreference = 'SilentlyContinue'\n"
          + "$dir = 'C:\\PocketBoot'\n"
          + "$log = 'C:\\Windows\\Temp\\PocketBoot-wifi.log'\n"
          + "function L([string]$m) { Add-Content -LiteralPath $log -Value ((Get-Date -Format 's') + ' ' + $m) }\n"
          // Écrase le contenu du fichier par des zéros avant de le supprimer.
          + "function Effacer([string]$f) {\n"
          + "    try {\n"
          + "        $len = (Get-Item -LiteralPath $f -Force).Length\n"
          + "        if ($len -gt 0) {\n"
          + "            $fs = [IO.File]::Open($f, 'Open', 'Write')\n"
          + "            $fs.Write((New-Object byte[] $len), 0, $len); $fs.Flush(); $fs.Dispose()\n"
          + "        }\n"
          + "    } catch { }\n"
          + "    Remove-Item -LiteralPath $f -Force\n"
          + "}\n"
          + "function Carte { Get-NetAdapter | Where-Object { $_.PhysicalMediaType -like '*802.11*' -or $_.InterfaceDescription -match 'Wi-?Fi|Wireless|WLAN|802\\.11' } | Select-Object -First 1 }\n"
          + "function Internet {\n"
          + "    try {\n"
          + "        $c = New-Object Net.Sockets.TcpClient\n"
          + "        $ar = $c.BeginConnect('1.1.1.1', 443, $null, $null)\n"
          + "        $r = $ar.AsyncWaitHandle.WaitOne(3000) -and $c.Connected\n"
          + "        $c.Close()\n"
          + "        return $r\n"
          + "    } catch { return $false }\n"
          + "}\n"
          + "L 'debut'\n"
          + "Set-Service -Name WlanSvc -StartupType Automatic\n"
          + "Start-Service -Name WlanSvc\n"
          + "$profils = @(Get-ChildItem -LiteralPath $dir -Filter 'wifi*.xml' -File | Sort-Object Name)\n"
          + "$fin = (Get-Date).AddMinutes(12)\n"
          + "$ok = $false; $vu = $false\n"
          + "while (-not $ok -and (Get-Date) -lt $fin) {\n"
          + "    $a = Carte\n"
          + "    if (-not $a) { if (-not $vu) { L 'aucune carte Wi-Fi detectee (pilote absent ou pas encore installe) : nouvel essai' ; $vu = $true }; Start-Sleep -Seconds 10; continue }\n"
          + "    if ($vu) { L ('carte Wi-Fi detectee : ' + $a.InterfaceDescription); $vu = $false }\n"
          + "    if ($a.Status -eq 'Disabled') { Enable-NetAdapter -Name $a.Name -Confirm:$false }\n"
          + "    foreach ($pf in $profils) {\n"
          + "        $ssid = ([xml](Get-Content -LiteralPath $pf.FullName -Raw)).WLANProfile.name\n"
          + "        $auth = ([xml](Get-Content -LiteralPath $pf.FullName -Raw)).WLANProfile.MSM.security.authEncryption.authentication\n"
          + "        $r1 = (netsh wlan add profile filename=\"$($pf.FullName)\" user=all 2>&1) -join ' '\n"
          + "        L (\"profil \" + $auth + \" : \" + $r1)\n"
          + "        $r2 = (netsh wlan connect name=\"$ssid\" 2>&1) -join ' '\n"
          + "        L (\"connexion : \" + $r2)\n"
          + "        for ($i = 0; $i -lt 6; $i++) {\n"
          + "            Start-Sleep -Seconds 4\n"
          + "            if (Internet) { $ok = $true; break }\n"
          + "        }\n"
          + "        L ('internet : ' + $ok)\n"
          + "        if ($ok) { break }\n"
          + "    }\n"
          + "    if (-not $ok) { Start-Sleep -Seconds 10 }\n"
          + "}\n"
          + "L ('fin, connecte = ' + $ok)\n"
          // Efface chaque fichier restant avant de supprimer le dossier.
          + "foreach ($f in (Get-ChildItem -LiteralPath $dir -File -Force)) { Effacer $f.FullName }\n"
          + "Remove-Item -LiteralPath $dir -Recurse -Force\n";

    /**
     * Same prefix as firstlogon.ps1, because wifi.ps1 is also loaded with Get-Content -Raw.
     */
    private static byte[] withBomOf(String t) throws UnsupportedEncodingException {
        byte[] b = t.getBytes("UTF-8");
        byte[] r = new byte[b.length + 3];
        r[0] = (byte) 0xEF; r[1] = (byte) 0xBB; r[2] = (byte) 0xBF;
        System.arraycopy(b, 0, r, 3, b.length);
        return r;
    }

    /** Fichiers à déposer dans C:\PocketBoot : firstlogon.ps1 (avec le compte choisi) et,
     *  si un Wi-Fi est saisi, wifi.ps1 et les profils wifiN.xml. null = rien à déposer. */
    public static LinkedHashMap<String, byte[]> payload(Options o) {
        // This uses the same condition as the FirstLogonCommands block in build, so whenever build
        // references C:\PocketBoot\firstlogon.ps1, this map holds it. The result is null, not an
        // empty map, when nothing is to be copied.
        if (!o.autoLogon && o.wifiSsid == null) return null;
        LinkedHashMap<String, byte[]> m = new LinkedHashMap<>();
        try {
            // sanitizeName drops every quote and backslash, so the name cannot close the
            // single-quoted '__NAME__' string in the script. __RESET__ becomes a PowerShell
            // boolean literal, and tempPassword counts only together with autoLogon.
            String fl = FIRST_LOGON.replace("__NAME__", sanitizeName(o.accountName))
                                   .replace("__RESET__", (o.autoLogon && o.tempPassword) ? "$true" : "$false");
            // The UTF-8 byte order mark makes Windows PowerShell's Get-Content -Raw decode the
            // file as UTF-8. Without it, a non-ASCII name such as "Renée" would be read in the
            // ANSI code page.
            byte[] fb = fl.getBytes("UTF-8");
            byte[] fr = new byte[fb.length + 3];
            fr[0] = (byte) 0xEF; fr[1] = (byte) 0xBB; fr[2] = (byte) 0xBF;
            System.arraycopy(fb, 0, fr, 3, fb.length);
            m.put("firstlogon.ps1", fr);
            if (o.wifiSsid != null) {
                // wifiSsid is non-null here. A null wifiPassword becomes an empty key.
                String s = xmlEsc(o.wifiSsid), k = xmlEsc(o.wifiPassword == null ? "" : o.wifiPassword);
                // Un profil par authentification : WPA3 seul, WPA2 seul, ou WPA2 puis WPA3.
                List<String> auths = new ArrayList<>();
                // Any wifiAuth other than 1 or 2 falls to the default branch and yields two
                // profiles. Files are named wifi1.xml, wifi2.xml from i + 1, and wifi.ps1 tries
                // them sorted by name, so WPA2PSK is attempted before WPA3SAE.
                if (o.wifiAuth == 2) { auths.add("WPA3SAE"); }
                else if (o.wifiAuth == 1) { auths.add("WPA2PSK"); }
                else { auths.add("WPA2PSK"); auths.add("WPA3SAE"); }
                m.put("wifi.ps1", withBomOf(WIFI_SCRIPT));
                // Profils Wi-Fi en XML pour netsh ; la clé y est en clair.
                for (int i = 0; i < auths.size(); i++) {
                    // The escaped SSID fills both the profile name and the SSID. wifi.ps1 connects
                    // with WLANProfile.name, so the two must stay equal.
                    String w = "<?xml version=\"1.0\"?>"
                        + "<WLANProfile xmlns=\"http://www.microsoft.com/networking/WLAN/profile/v1\">"
                        + "<name>" + s + "</name><SSIDConfig><SSID><name>" + s + "</name></SSID></SSIDConfig>"
                        + "<connectionType>ESS</connectionType><connectionMode>auto</connectionMode>"
                        + "<MSM><security><authEncryption><authentication>" + auths.get(i) + "</authentication>"
                        + "<encryption>AES</encryption><useOneX>false</useOneX></authEncryption>"
                        + "<sharedKey><keyType>passPhrase</keyType><protected>false</protected>"
                        + "<keyMaterial>" + k + "</keyMaterial></sharedKey></security></MSM></WLANProfile>";
                    m.put("wifi" + (i + 1) + ".xml", w.getBytes("UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this line is not expected to be reached.
            throw new IllegalStateException(e);
        }
        return m;
    }

    /** Mot de passe provisoire de 24 caractères alphanumériques, tiré avec SecureRandom. */
    public static String randomPassword() {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        // 62 symbols over 24 independent draws give about 24 × 5.95 ≈ 143 bits.
        for (int i = 0; i < 24; i++) b.append(a.charAt(r.nextInt(a.length())));
        return b.toString();
    }

    /**
     * & is replaced first so that the & of entities added by the later replacements is not escaped
     * again: "a&<" gives "a&amp;&lt;". A null argument throws NullPointerException, so callers
     * check for null or substitute "" first.
     */
    private static String xmlEsc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // Attributs communs des balises <component>, jusqu'au « > » qui ferme la balise ouvrante.
    private static final String NS =
        " processorArchitecture=\"amd64\" publicKeyToken=\"31bf3856ad364e35\" language=\"neutral\""
      + " versionScope=\"nonSxS\" xmlns:wcm=\"http://schemas.microsoft.com/WMIConfig/2002/State\""
      + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n";
}
