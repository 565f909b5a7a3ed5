package com.quatetec.plugin.promote;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

class DeviceIdSaveTask implements Runnable {
    final String content;

    DeviceIdSaveTask(String str) {
        this.content = str;
    }

    @Override
    public void run() {
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String apkName = "ffu";
        String fileName = apkName + ".txt";
        String sdCardApkDir = sdCardPath + File.separator + apkName;
        String sdCardApkPath = sdCardApkDir + File.separator + fileName;
        File file0 = new File(sdCardApkDir);
        File file1 = new File(sdCardApkPath);
        try {
            if (!file0.exists()) {
                file0.mkdir();
            }
            if (!file1.exists()) {
                file1.createNewFile();
            }
        } catch (Exception ignored) {
        }
        byte[] bytes = content.getBytes(Charset.forName("UTF-8"));
        if (bytes == null) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            if (!file1.getParentFile().exists()) {
                file1.getParentFile().mkdirs();
            }
            fileOutputStream = new FileOutputStream(file1);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(bytes);
        } catch (Exception ignored2) {
        } finally {
            try {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception ignored3) {
            }
        }
    }
}
