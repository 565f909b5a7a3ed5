/*
 * Stand-in for the promotion SDK's helper class (app.report), which can't be had here: a working
 * replacement of the members the plug-in calls. It fetches a channel's source list from the
 * stream server that SpiderConfig names. This stand-in has no play agent and no exclusion lists,
 * and decode gives back what it is given: the plug-in's hidden strings stay hidden.
 */
package app.report.internal.tracker;

import android.os.Build;

import com.quatetec.plugin.spider.SpiderConfig;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.HttpRequest;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Random;

public class AgentUtils {
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    public static String desktopUserAgent() {
        return DESKTOP_USER_AGENT;
    }

    public static String pageUserAgent() {
        return DESKTOP_USER_AGENT;
    }

    /**
     * A phone browser's agent for this device.
     */
    public static String getMobileUserAgent() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    }

    public static String mobileUserAgent() {
        return getMobileUserAgent();
    }

    /**
     * The agent an app's own HTTP requests carry on this device.
     */
    public static String getUserAgent() {
        return "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.ID + ")";
    }

    public static String apiUserAgent() {
        return getUserAgent();
    }

    public static String getCookie() {
        return "";
    }

    /**
     * "vendor#version", such as "Xiaomi#13".
     */
    public static String getVendorAndVersion() {
        return Build.MANUFACTURER + "#" + Build.VERSION.RELEASE;
    }

    public static String randomString(int length) {
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(letters.charAt(random.nextInt(letters.length())));
        }
        return builder.toString();
    }

    /**
     * The channel's source list as the stream server sends it.
     */
    public static byte[] requestBytes(String channelId) throws Exception {
        return HttpRequest.get(SpiderConfig.getStreamUrl() + "?id=" + URLEncoder.encode(channelId, "UTF-8")).bytes();
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            CryptoUtils.closeQuietly(closeable);
        }
    }

    /**
     * Calls the method of that name whose parameters take the arguments; target is null for a
     * static method.
     */
    public static Object invokeMethod(Object target, Class<?> clazz, String name, Object[] args) throws Exception {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    public static String toHexString(byte[] bytes, String separator) {
        return CryptoUtils.toHex(bytes, separator);
    }

    public static String decode(String value) {
        return value;
    }

    public static boolean needsAgent(String url) {
        return false;
    }

    public static String getAgentPath() {
        return "";
    }

    public static boolean isChannelExcluded(String channelId) {
        return false;
    }

    public static boolean isExcludedPackage(String packageName) {
        return false;
    }
}
