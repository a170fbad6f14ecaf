/*
 * Picks the phone-side source profile, each with a display label and package name, from a manual
 * selection or from the device's manufacturer and brand strings. Selections 1 to 5 map straight to
 * a profile; any other value falls back to detection. Detection compares trimmed, lowercased names
 * for exact equality, checking vivo, OPPO, Xiaomi, Honor and Samsung in that order, and returns
 * UNSUPPORTED when nothing matches. Per-profile flags then decide retry and hotspot behaviour.
 */
package dev.carmode.carplusprobe;

import java.util.Locale;

public enum SourceProfile {
    OPPO("OPPO Car+车联", "com.baidu.carlife.oppo"),
    VIVO("vivo Jovi InCar", "com.baidu.carlife.vivo"),
    XIAOMI("小米 CarWith", "com.baidu.carlife.xiaomi"),
    HONOR("荣耀车联", "com.baidu.carlife.honor"),
    SAMSUNG("三星车联", "com.samsung.android.carlink"),
    UNSUPPORTED("未适配的手机", "");

    static final int SAMSUNG_MODE = 5;
    public final String label;
    public final String pluginPackage;

    SourceProfile(String label, String pluginPackage) {
        this.label = label;
        this.pluginPackage = pluginPackage;
    }

    /**
     * Manual choices take priority over any detected brand; 0 means automatic.
     */
    public static SourceProfile select(int manualSelection, String manufacturer, String brand) {
        if (manualSelection == 1) return OPPO;
        if (manualSelection == 2) return VIVO;
        if (manualSelection == 3) return XIAOMI;
        if (manualSelection == 4) return HONOR;
        if (manualSelection == SAMSUNG_MODE) return SAMSUNG;
        // 未手动选择时按厂商名和品牌名识别。
        String oem = normalize(manufacturer);
        String brandName = normalize(brand);
        // Either string is enough; for example manufacturer "Unknown" with brand " IQOO " matches
        // vivo after normalisation.
        if (oem.equals("vivo") || oem.equals("iqoo") ||
                brandName.equals("vivo") || brandName.equals("iqoo")) {
            return VIVO;
        }
        if (oppo(oem) || oppo(brandName)) return OPPO;
        if (xiaomi(oem) || xiaomi(brandName)) return XIAOMI;
        if (oem.equals("honor") || brandName.equals("honor")) return HONOR;
        if (samsung(oem) || samsung(brandName)) return SAMSUNG;
        return UNSUPPORTED;
    }

    private static String normalize(String value) {
        // A null value becomes an empty string, which matches no brand.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean oppo(String value) {
        return value.equals("oppo") || value.equals("oplus") ||
                value.equals("oneplus") || value.equals("realme");
    }

    private static boolean xiaomi(String value) {
        return value.equals("xiaomi") || value.equals("redmi") || value.equals("poco");
    }

    private static boolean samsung(String value) {
        return value.equals("samsung") || value.equals("sec");
    }

    /**
     * Uses detection only, ignoring any manual selection.
     */
    static boolean suggestsEasyConnDirect(String manufacturer, String brand) {
        SourceProfile profile = select(0, manufacturer, brand);
        return profile == OPPO || profile == VIVO || profile == XIAOMI;
    }

    /**
     * Only OPPO is retried automatically on generic connection failures.
     */
    public boolean automaticRetry() { return this == OPPO; }
    boolean supportsPhoneHotspot() { return this != VIVO; }
}
