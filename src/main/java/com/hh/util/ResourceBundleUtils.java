/*
 * Loads three resource bundles (language texts, URL-to-action mappings, MIME types) and a
 * key=value file at class initialization, and offers lookups over them. Lookups mostly return a
 * fallback instead of throwing. The language lookup falls back to the key itself; the action, MIME
 * and config lookups fall back to an empty string. The config file is config/App.conf under the
 * process's working directory, read once into a static map.
 */
package com.hh.util;

import com.hh.server.HHServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

public class ResourceBundleUtils {
    public static final String SPLIT_CHARACTER = ";";
    private static ResourceBundle rbLanguage = ResourceBundle.getBundle("com.hh.config.Language_vi_VN");
    private static ResourceBundle rbAction = ResourceBundle.getBundle("com.hh.config.Action");
    private static ResourceBundle rbMimeType = ResourceBundle.getBundle("com.hh.config.MimeType");
    /**
     * Filled during static initialization, after the three bundles above, and never reassigned.
     * Edits to App.conf made later are not seen.
     */
    private static HashMap config = loadConfig();

    /**
     * A missing key returns the key itself, so the caller shows the raw key instead of failing.
     */
    public static String getLanguageResource(String key) {
        try {
            return rbLanguage.getString(key);
        } catch (Exception ex) {
            return key;
        }
    }

    /**
     * The entry is split on ";" and each piece is parsed as a Long, e.g. "1;2;3" gives [1, 2, 3].
     * A missing key, an empty piece such as in "1;;3", or a non-numeric piece throws, unlike the
     * other lookups here.
     */
    public static List getConstantListByKey(String key, String location) {
        String[] temp = rbLanguage.getString(key).split(SPLIT_CHARACTER);
        List result = new ArrayList();
        for (int i = 0; i < temp.length; i++) {
            result.add(Long.valueOf(temp[i]));
        }
        return result;
    }

    public static String getAction(String key) {
        try {
            return rbAction.getString(key);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Blank lines, lines starting with "#" after trimming, and lines with no "=" are skipped. Each
     * line splits on the first "=" only, so "Url=a=b" stores "a=b". Keys and values are not
     * trimmed, so "Key = v" stores key "Key " with value " v". A read failure is logged and yields
     * an empty map.
     */
    public static HashMap loadConfig() {
        HashMap mapConfig = new HashMap();
        try {
            String filePath = System.getProperty("user.dir") + File.separator + "config" + File.separator + "App.conf";
            FileUtils fu = new FileUtils();
            String content = fu.readFileToString(filePath, "UTF-8");
            String[] properties = content.split("\r?\n");
            for (String property : properties) {
                if (property != null && !property.trim().isEmpty() && property.trim().charAt(0) != '#' && property.contains("=")) {
                    String[] arrInformation = property.split("=", 2);
                    if (arrInformation.length == 2) {
                        mapConfig.put(arrInformation[0], arrInformation[1]);
                    }
                }
            }
        } catch (Exception ex) {
            HHServer.mainLogger.error("HHServer error: ", ex);
        }
        return mapConfig;
    }

    /**
     * A key that is absent from App.conf yields "". Callers that pass this to Integer.parseInt get
     * a NumberFormatException.
     */
    public static String getConfig(String key) {
        String value = (String) config.get(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public static String getMimeType(String key) {
        try {
            return rbMimeType.getString(key);
        } catch (Exception ex) {
            return "";
        }
    }
}
