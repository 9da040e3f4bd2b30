package com.evdario.courses;

public class AppConfig {

    public static String primaryHost = "203.0.113.10";
    public static String downloadHost = "203.0.113.20";
    /**
     * Hosts are separated by semicolons.
     */
    public static String allHosts = "203.0.113.20;203.0.113.10;www.mirror-one.example";

    public static String backupHost = "203.0.113.20";
    public static String altHost = "203.0.113.10";

    /**
     * Host override: when the system property "app.host" (host[:port], e.g. "127.0.0.1:8080") is
     * set before this class loads, every host field here is that host. Tests and launchers set it
     * so that no request leaves this machine.
     */
    static {
        String h = System.getProperty("app.host");
        if (h != null && h.length() > 0) {
            primaryHost = downloadHost = allHosts = backupHost = altHost = h;
        }
    }

    /** API host (ServerClient copies it once when it loads). */
    public static String serverHost = primaryHost;
    /** Host that replaces the literal server address in downloaded book URLs. */
    public static String SERVER_HOST = primaryHost;
    /** Download host, swapped for the host that worked when a download fails over. */
    public static String serverip = downloadHost;
    /** Hosts to fail over to, separated by semicolons. */
    public static String serverlist = allHosts;

    /**
     * Built once from primaryHost when the class loads; later assignments to primaryHost do not
     * change it.
     */
    public static final String serverUrls = "http://" + primaryHost
            + ";http://www.mirror-two.example;http://www.mirror-one.example"
            + ";http://www.mirror-three.example";

    public static String rootPath = new String("/sdcard/library-data.example/");
    public static final String DB_FILE_NAME = new String("local.woo");
    public static final String wordDbKey = new String("evdario.jet");
    public static final String wordDbDefault = new String("wordsenmini.woo");
    public static final String wordDbFileName = new String("word.woo");
}
