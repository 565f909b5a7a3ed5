package com.quatetec.plugin.promote;

import app.report.internal.tracker.AgentUtils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.HttpRequest;
import com.quatetec.plugin.utils.PackageUtil;
import com.quatetec.plugin.utils.PreferenceStore;
import com.quatetec.plugin.utils.ServiceHub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoteHelper {
    private static Class<?> dataUploaderClass;
    private static Class<?> umengAgentClass;

    public static String getDeviceId(final Context context) {
        String saveInFile = null;
        try {
            String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String apkName = "ffu";
            String sdCardApkDir = sdCardPath + File.separator + apkName;
            String sdCardApkPath = sdCardApkDir + File.separator + apkName + ".txt";
            File file = new File(sdCardApkPath);
            if (file.exists() && file.length() > 0) {
                saveInFile = readFile(file);
            }
        } catch (Exception ignored) {
        }
        if (TextUtils.isEmpty(saveInFile)) {
            if (context == null) {
                saveInFile = generateDeviceId();
            } else {
                PreferenceStore preferenceStore = new PreferenceStore(context, "count_shop_tip", Context.MODE_PRIVATE);
                saveInFile = preferenceStore.getString("oId", "");
                if (TextUtils.isEmpty(saveInFile)) {
                    saveInFile = generateDeviceId();
                    preferenceStore.putString("oId", saveInFile);
                }
                if (!TextUtils.isEmpty(saveInFile)) {
                    new Thread(new DeviceIdSaveTask(saveInFile)).start();
                }
            }
        }
        return saveInFile;
    }

    public static void loadUmengClasses() {
        if (dataUploaderClass == null) {
            try {
                ClassLoader classLoader = DeviceInfo.getContext().getClassLoader();
                dataUploaderClass = classLoader.loadClass("com.norrovex.base.data.DataUploader");
            } catch (Throwable th) {
                Log.i("promote1", Log.getStackTraceString(th));
            }
        }
        if (umengAgentClass == null) {
            try {
                Class<?> umengAgentClass = DeviceInfo.getContext().getClassLoader().loadClass("com.umeng.analytics.MobclickAgent");
                PromoteHelper.umengAgentClass = umengAgentClass;
            } catch (Throwable th) {
                Log.i("promote2", Log.getStackTraceString(th));
            }
        }
    }

    private static String readFile(File file) {
        if (!file.exists()) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                stringBuffer.append(readLine);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception ignored2) {
            }
        }
        return stringBuffer.toString();
    }

    /**
     * 上传统计数据
     *
     * @param context Context
     * @param name    上传数据的名字
     * @param result  上传内容
     */
    public static void uploadEvent(final Context context, final String name, final Map<String, String> result) {
        if (dataUploaderClass != null) {
            try {
                AgentUtils.invokeMethod(null, dataUploaderClass, "uploadUm", new Object[]{context, name, result});
                return;
            } catch (Throwable th) {
                Log.i("promote3", Log.getStackTraceString(th));
            }
        }
        if (umengAgentClass != null) {
            try {
                Map<String, String> toMap = new HashMap<>();
                if (!result.isEmpty()) {
                    toMap.putAll(result);
                }
                AgentUtils.invokeMethod(null, umengAgentClass, "onEventObject", new Object[]{context, name, toMap});
            } catch (Throwable th2) {
                Log.i("promote4", Log.getStackTraceString(th2));
            }
        }
    }

    static boolean checkAdConfig(JSONObject config, String channel, String packageName) {
        if (config == null || TextUtils.isEmpty(channel) || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            if (!matchList(channel, config.optJSONArray("channel"))) {
                return false;
            }
        } catch (Exception e) {
        }
        try {
            if (!matchList(packageName, config.optJSONArray("pkg"))) {
                return false;
            }
        } catch (Exception e2) {
        }
        try {
            if (!matchBrandModel(config.optJSONObject("mod"))) {
                return false;
            }
        } catch (Exception e3) {
        }
        try {
            return inVersionRange(config.optJSONArray("vs"));
        } catch (Exception e4) {
            return false;
        }
    }

    private static String generateDeviceId() {
        StringBuilder sb = new StringBuilder();
        sb.append(Build.BRAND);
        sb.append(Build.MODEL);
        sb.append(Build.DEVICE);
        sb.append(System.currentTimeMillis());
        StringBuilder sb2 = new StringBuilder();
        Random r = new Random();
        String letter = "abcdefghijklmnopqrstuvwxyz";
        letter += letter.toUpperCase();
        for (int i = 0; i < 64; i++) {
            sb2.append(letter.charAt(r.nextInt(letter.length())));
        }
        sb2.append(System.currentTimeMillis());
        sb.append(sb2.toString());
        byte[] bytes = sb.toString().getBytes();
        String deviceId;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);
            deviceId = AgentUtils.toHexString(messageDigest.digest(), null);
        } catch (Throwable th) {
            th.printStackTrace();
            deviceId = "";
        }
        return deviceId;
    }

    // 拉取远程广告配置，并把各推广开关保存到本地
    public static void loadRemoteConfig(final Map<String, String> config) {
        ServiceHub.Holder.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                boolean vip;
                boolean kkSwitch;
                boolean kkStart;
                boolean lvpnSwitch;
                boolean xtySwitch;
                String packageName = PackageUtil.getPackageName(DeviceInfo.getContext());
                String channel = "";
                try {
                    channel = config.containsKey("marketChannelName") ? config.get("marketChannelName") : "";
                    if (TextUtils.isEmpty(packageName)) {
                        packageName = config.containsKey("generation") ? config.get("generation") : "";
                    }
                } catch (Exception ignored) {
                }
                try {
                    vip = TextUtils.equals("true", config.containsKey("vip") ? config.get("vip") : "false");
                } catch (Exception ignored2) {
                    vip = false;
                }
                String configText = "";
                try {
                    String url = "http://cdn.promo.example/app/apk/adJson.txt";
                    configText = HttpRequest.get(url).connectTimeout(5000).readTimeout(5000).body();
                } catch (Exception ignored3) {
                }
                PreferenceStore preferenceStore = new PreferenceStore(DeviceInfo.getContext(), "kk", Context.MODE_PRIVATE);
                preferenceStore.putBoolean("dSave", false);
                JSONObject configJson = null;
                try {
                    configJson = new JSONObject(configText);
                } catch (Exception ignored6) {
                }
                try {
                    kkSwitch = PromoteHelper.checkAdConfig(configJson.getJSONObject("kkswitch"), channel, packageName);
                } catch (Exception ignored7) {
                    kkSwitch = false;
                }
                preferenceStore.putBoolean("kkSwitch", kkSwitch);
                if (!vip) {
                    try {
                        kkStart = PromoteHelper.checkAdConfig(configJson.getJSONObject("kkstart"), channel, packageName);
                    } catch (Exception ignored8) {
                        kkStart = false;
                    }
                } else {
                    kkStart = false;
                }
                preferenceStore.putBoolean("kkStart", kkStart);
                try {
                    lvpnSwitch = configJson.optJSONObject("lvpn") != null && PromoteHelper.checkAdConfig(configJson.optJSONObject("lvpn"), channel, packageName);
                } catch (Exception ignored9) {
                    lvpnSwitch = false;
                }
                preferenceStore.putBoolean("lvpnSwitch", lvpnSwitch);
                try {
                    JSONObject optJSONObject = configJson.optJSONObject(Build.VERSION.SDK_INT >= 21 ? "xtynew" : "xtylow");
                    if (optJSONObject == null) {
                        xtySwitch = false;
                    } else {
                        xtySwitch = PromoteHelper.checkAdConfig(optJSONObject, channel, packageName);
                    }
                } catch (Exception ignored10) {
                    xtySwitch = false;
                }
                Log.i("promote", "v: " + vip + ", s1: " + kkSwitch + ", s2: " + kkStart + ", l: " + lvpnSwitch + ", x: " + xtySwitch);
                preferenceStore.putBoolean("xtySwitch", xtySwitch);
            }
        });
    }

    private static boolean matchList(String value, JSONArray array) {
        if (!TextUtils.isEmpty(value) && array != null && array.length() != 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    String item = array.getString(i);
                    if (TextUtils.equals(item, "*") || TextUtils.equals(value, item)) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
            return false;
        }
        return false;
    }

    private static boolean matchBrandModel(JSONObject models) {
        if (models == null) {
            return true;
        }
        boolean allowed = true;
        try {
            String brand = Build.BRAND;
            String model = Build.MODEL;
            if (TextUtils.isEmpty(brand) || TextUtils.isEmpty(model)) {
                return true;
            }
            JSONArray brandModels = models.optJSONArray(brand);
            if (brandModels == null || brandModels.length() <= 0) {
                return true;
            }
            for (int i = 0; i < brandModels.length(); i++) {
                String item = brandModels.getString(i);
                if (!TextUtils.isEmpty(item) && (TextUtils.equals(item, "*") || TextUtils.equals(item, model))) {
                    allowed = false;
                }
            }
        } catch (Exception ignored) {
        }
        return allowed;
    }

    private static boolean inVersionRange(JSONArray range) {
        if (range == null || range.length() < 2) {
            return false;
        }
        int appVersionCode = PackageUtil.getAppVersionCode();
        try {
            if (appVersionCode < range.getInt(0) || appVersionCode > range.getInt(1)) {
                return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
