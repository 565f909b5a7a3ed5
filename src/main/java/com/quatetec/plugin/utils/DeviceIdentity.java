/*
 * Resolves two device identifiers. getUuid checks an AppConfig parameter, then a private
 * preference, then a file in external storage, and keeps the first non-empty result in a static
 * field for the life of the process, returning "" when none is found. getAndroidId reads the
 * system Android ID once, stores it in a preference for later calls, and returns its MD5 hex
 * rather than the raw value.
 */
package com.quatetec.plugin.utils;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.quatetec.plugin.config.AppConfig;

import java.io.File;

public class DeviceIdentity {
    /**
     * Shared by every getUuid call; while it is null or empty, the lookup chain runs again on the
     * next call.
     */
    private static String cachedUuid;

    public static String getUuid(Context context) {
        if (TextUtils.isEmpty(cachedUuid)) {
            // First try to get from AppConfig
            cachedUuid = AppConfig.getParam("uuid");

            if (TextUtils.isEmpty(cachedUuid)) {
                // Then try the stored preference
                PreferenceStore prefs = new PreferenceStore(context, "risk_user_info", Context.MODE_PRIVATE);
                cachedUuid = prefs.getString("risk_uuid", "");

                if (TextUtils.isEmpty(cachedUuid)) {
                    // Finally try to read from external storage
                    File uuidFile = null;
                    try {
                        File externalStorage = Environment.getExternalStorageDirectory();
                        if (externalStorage != null) {
                            File uuidDir = new File(externalStorage.getAbsolutePath(), "rui");
                            if (!uuidDir.exists()) {
                                // Results of mkdirs and the permission calls are not checked; if
                                // the directory is missing, readFile below simply returns null.
                                uuidDir.mkdirs();
                                uuidDir.setWritable(true);
                                uuidDir.setReadable(true);
                                uuidDir.setExecutable(true);
                            }
                            uuidFile = new File(uuidDir, "uuid.data");
                        }
                    } catch (Throwable e) {
                        // Ignore
                    }

                    // A null uuidFile, from missing external storage or an exception above, makes
                    // readFile return null, so the method ends with "". File contents are used
                    // exactly as read.
                    cachedUuid = CryptoUtils.readFile(uuidFile);
                }
            }
        }

        return TextUtils.isEmpty(cachedUuid) ? "" : cachedUuid;
    }

    public static String getAndroidId(Context context) {
        PreferenceStore prefs = new PreferenceStore(context, "cuuid", Context.MODE_PRIVATE);

        String androidId = prefs.getString("key_android_id", "");
        if (TextUtils.isEmpty(androidId)) {
            androidId = "";

            // Try using Settings.System
            try {
                // Reads the ANDROID_ID key through Settings.System; an exception leaves androidId
                // as "".
                androidId = Settings.System.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                // Ignore
            }

            if (!TextUtils.isEmpty(androidId)) {
                // Only a non-empty ID is stored, so a failed read is retried on the next call.
                prefs.putString("key_android_id", androidId);
            }
        }

        // Callers receive a 32-character hex digest; an empty ID yields the MD5 of the empty
        // string.
        return CryptoUtils.md5(androidId);
    }
}
