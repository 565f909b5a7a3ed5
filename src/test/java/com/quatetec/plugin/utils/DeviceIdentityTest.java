/*
 * Checks two DeviceIdentity lookups. getUuid should take the uuid from the appParams config, else
 * the risk_uuid preference, else the uuid.data file under rui on external storage. getAndroidId
 * should return the MD5 hex of the key_android_id preference, else of the system android_id, and
 * save the system id unhashed. The uuid test sets all three sources first and removes them from
 * the top down, so each assertion shows which source wins.
 */
package com.quatetec.plugin.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import com.quatetec.plugin.settings.ConfigCache;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DeviceInfo.setContext(app);
    }

    private String uuid() {
        // cachedUuid is set to null before every call, so each assertion in the uuid test makes a
        // fresh lookup instead of seeing what an earlier call left there.
        ReflectionHelpers.setStaticField(DeviceIdentity.class, "cachedUuid", null);
        return DeviceIdentity.getUuid(app);
    }

    @Test
    public void getUuidTakesTheAppConfigElseTheStoredElseTheFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "rui");
        dir.mkdirs();
        Files.write(new File(dir, "uuid.data").toPath(), "filed".getBytes("UTF-8"));
        app.getSharedPreferences("risk_user_info", 0).edit().putString("risk_uuid", "stored").commit();
        ConfigCache.putString("appParams", "{\"uuid\": \"configured\"}");
        assertEquals("configured", uuid());
        ConfigCache.putString("appParams", "{}");
        assertEquals("stored", uuid());
        app.getSharedPreferences("risk_user_info", 0).edit().clear().commit();
        assertEquals("filed", uuid());
    }

    @Test
    public void getAndroidIdHashesTheStoredElseTheSystemId() throws Exception {
        // Settings.System hands android_id on to Settings.Secure on a device; Robolectric's does not,
        // so the id is put where the code reads it.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "system-id");
        assertEquals(md5("system-id"), DeviceIdentity.getAndroidId(app));
        // The system id is saved under key_android_id as it is, not hashed, which is why the next
        // lines can plant a different stored id.
        assertEquals("system-id", app.getSharedPreferences("cuuid", 0).getString("key_android_id", ""));
        app.getSharedPreferences("cuuid", 0).edit().putString("key_android_id", "stored-id").commit();
        assertEquals(md5("stored-id"), DeviceIdentity.getAndroidId(app));
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // The digest is read as a positive number and zero-padded to 32 hex digits, so a digest
        // whose first byte is 0x0f still starts with 0 and matches the usual MD5 hex string.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
