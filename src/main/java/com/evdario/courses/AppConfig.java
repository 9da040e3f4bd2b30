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
