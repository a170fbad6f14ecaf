/*
 * Builds a SHA-256 hex key from the source profile, service version, video size, device build
 * fingerprint and model, and version facts of two packages chosen by profile. Each field is joined
 * with separators into one string before hashing, so any changed fact yields a different key.
 * cacheable stays true only when every package lookup succeeded.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Decoder-compatibility key hashed from device, source and package facts. */
final class VideoCompatibilityProfile {
    /**
     * 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    final String key;
    final boolean cacheable;

    private VideoCompatibilityProfile(String key, boolean cacheable) {
        this.key = key;
        this.cacheable = cacheable;
    }

    static VideoCompatibilityProfile read(
        Context context, SourceProfile profile, int carPlusServiceVersion, int width, int height) {
        String brandPackage = "";
        switch (profile) {
            case XIAOMI: brandPackage = "com.miui.carlink"; break;
            case OPPO: brandPackage = "com.oplus.ocar"; break;
            case HONOR: brandPackage = "com.hihonor.auto"; break;
            case VIVO: brandPackage = "com.vivo.car.networking"; break;
            // In this case both loop names are the same package, so its facts are recorded twice.
            case SAMSUNG: brandPackage = profile.pluginPackage; break;
        }

        StringBuilder material = new StringBuilder();
        boolean cacheable = true;
        // The version prefix and field order are part of the hashed text; changing either changes
        // every key.
        material.append("video-compat-v1|")
            .append(profile)
            .append('|')
            .append(carPlusServiceVersion)
            .append('|')
            .append(width)
            .append('x')
            .append(height)
            .append('|')
            .append(Build.FINGERPRINT)
            .append('|')
            .append(Build.MODEL);

        for (String name : new String[]{brandPackage, profile.pluginPackage}) {
            material.append('|').append(name);
            try {
                // lastUpdateTime is included, so an update or reinstall that keeps the same
                // version still gives a new key.
                PackageInfo info = context.getPackageManager().getPackageInfo(name, 0);
                material.append(':')
                    .append(info.getLongVersionCode())
                    .append(':')
                    .append(info.versionName)
                    .append(':')
                    .append(info.lastUpdateTime);
            } catch (Exception unavailable) {
                // A missing package still yields a repeatable key, but the key is marked
                // non-cacheable.
                material.append(":unavailable");
                cacheable = false;
            }
        }

        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(material.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            // value & 0xff turns a signed byte into 0 to 255, so -1 prints as ff rather than a
            // negative number.
            for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return new VideoCompatibilityProfile(key.toString(), cacheable);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }
}
