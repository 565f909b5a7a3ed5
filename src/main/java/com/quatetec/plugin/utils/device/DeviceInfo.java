/*
 * Collects device facts into public static fields that hold "", false or -1 until filled. init
 * runs each risky read in its own try, so one failure only leaves its own fields as they were.
 * loadUserInfo can be run again to refresh the user and network fields.
 */
package com.quatetec.plugin.utils.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.quatetec.plugin.config.AppConfig;
import com.quatetec.plugin.promote.PromoteHelper;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.DeviceIdentity;
import com.quatetec.plugin.utils.hardware.CpuInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Device, app and user fields that the play reports carry. init fills the ones that stay put,
 * loadUserInfo the user and the network, which change between reports. Memory and disk sizes are
 * in MB.
 */
public class DeviceInfo {
    /**
     * Ends with a path separator, so file names can be appended directly.
     */
    public static String filesDir = "";
    public static String netSpeed = "";
    public static String networkType = "";
    public static String deviceId = "";
    public static String userId = "";
    public static boolean adEquityActive = false;
    public static boolean loggedIn = false;
    public static String appName = "";
    public static String packageName = "";
    public static String versionName = "";
    public static String systemVersion = "";
    public static String totalMemory = "";
    public static String availMemory = "";
    public static String uuid = "";
    public static boolean isRooted = false;
    public static String buildTags = "";
    public static String cpuProcessor = "";
    public static String cpuBogoMips = "";
    public static String cpuHardware = "";
    /**
     * Stays -1 until init copies the count from CpuInfo.
     */
    public static int cpuCount = -1;
    public static boolean supportsHevc = false;
    public static String diskTotal = "";
    public static String diskAvailable = "";
    public static String gpuRenderer = "";
    public static String gpuVendor = "";
    public static String gpuVersion = "";

    public static void init(Context context) {
        filesDir = context.getFilesDir().getAbsolutePath() + File.separator;
        packageName = context.getPackageName();
        systemVersion = Build.VERSION.RELEASE;
        buildTags = Build.TAGS;
        uuid = DeviceIdentity.getUuid(context);

        // Name and version fail together: an exception at the label leaves versionName unset.
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = context.getApplicationInfo();
            appName = String.valueOf(packageManager.getApplicationLabel(appInfo));
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (Throwable e) {
        }

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Integer division to MB; e.g. 3,221,225,472 bytes gives 3072.
            totalMemory = String.valueOf(memoryInfo.totalMem / 1024 / 1024);
            availMemory = String.valueOf(memoryInfo.availMem / 1024 / 1024);
        } catch (Throwable e) {
        }

        try {
            // Sizes of the data partition, which holds app data, in MB by the same division.
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            diskTotal = String.valueOf(statFs.getTotalBytes() / 1024 / 1024);
            diskAvailable = String.valueOf(statFs.getAvailableBytes() / 1024 / 1024);
        } catch (Throwable e) {
        }

        CpuInfo.CpuReport report = CpuInfo.readCpuInfo();
        cpuHardware = report.hardware;
        cpuCount = report.cpuCount;
        readCpuNames();

        isRooted = hasSu();
        supportsHevc = hasHevcDecoder();

        try {
            // Any exception from the EGL or GL calls ends the GPU read here and leaves the GPU
            // fields as they were.
            readGpuInfo();
        } catch (Throwable e) {
        }
    }

    /**
     * The user comes from the host's parameters: logged in when it gave a user id, and "vip" set
     * to true for the ad-free equity.
     */
    public static void loadUserInfo(Context context) {
        userId = AppConfig.getParam("userId");
        loggedIn = !TextUtils.isEmpty(userId);
        adEquityActive = TextUtils.equals("true", AppConfig.getParam("vip"));
        // The device id comes from PromoteHelper, not from uuid, which init fills through
        // DeviceIdentity.
        deviceId = PromoteHelper.getDeviceId(context);

        // Reset first, so a device with no connected network reports "" rather than the type seen
        // on an earlier call.
        networkType = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // The type name, e.g. "WIFI" or "MOBILE".
                networkType = networkInfo.getTypeName();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Takes the Processor and BogoMIPS lines of /proc/cpuinfo, which CpuInfo passes over.
     */
    private static void readCpuNames() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits at the first colon followed by whitespace; e.g. "Processor\t: X" gives
                // the key "Processor" and the value "X", while a line with nothing after its colon
                // is skipped.
                String[] pair = line.split(":\\s+", 2);
                if (pair.length < 2) {
                    continue;
                }
                String key = pair[0].trim();
                // The match is case-sensitive, so the per-core "processor : 0" lines are not
                // taken. Only the first value is kept, and because the field is static, a value
                // from an earlier init is never replaced.
                if (TextUtils.isEmpty(cpuProcessor) && key.equals("Processor")) {
                    cpuProcessor = pair[1];
                }
                // BogoMIPS is matched in any case, and only its first value is kept.
                if (TextUtils.isEmpty(cpuBogoMips) && key.equalsIgnoreCase("BogoMIPS")) {
                    cpuBogoMips = pair[1];
                }
            }
        } catch (Throwable e) {
        } finally {
            CryptoUtils.closeQuietly(reader);
        }
    }

    private static boolean hasSu() {
        // True as soon as one of these paths exists; a file the app may not see counts as absent.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasHevcDecoder() {
        try {
            // REGULAR_CODECS lists the codecs usable for normal playback. Encoders are passed
            // over, and the HEVC MIME type is matched in any case. Any exception means false.
            MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (codecInfo.isEncoder()) {
                    continue;
                }
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * The GPU names can only be read with a GL context current, so a 1x1 offscreen one is made
     * for the query and released after it.
     */
    private static void readGpuInfo() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Writes the EGL major and minor version into version[0] and version[1].
        EGL14.eglInitialize(display, version, 0, version, 1);

        int[] configAttribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for a single config that can render OpenGL ES 2.0, which the version-2 context
        // below needs.
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, configCount, 0);

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        EGLContext eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        // A 1x1 pbuffer gives the context a surface without any window.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
        EGL14.eglMakeCurrent(display, surface, surface, eglContext);

        gpuRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
        gpuVendor = GLES20.glGetString(GLES20.GL_VENDOR);
        gpuVersion = GLES20.glGetString(GLES20.GL_VERSION);

        // Unbinding first lets the surface and context be destroyed at once, since EGL defers
        // destroying ones still current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, eglContext);
        EGL14.eglTerminate(display);
    }
}
