/*
 * Masks sensitive words in text, using a word list with one entry per line. The list is loaded on
 * the first filter call, from a downloaded file or else from a bundled asset. updateWords
 * refreshes the download at most once every twelve hours, on a background thread.
 */
package com.quavatra.base.filter;

import android.text.TextUtils;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;
import com.quavatra.base.util.ImageDownloader;
import com.quavatra.base.util.TaskExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class SensitiveWordFilter {
    private static ArrayList<String> sensitiveWords = new ArrayList<>();

    private static void loadWords() {// downloaded file first, bundled asset otherwise
        // Words are loaded only while the list is empty, so once any word has been read, later
        // calls never read the file again in this process.
        if (sensitiveWords.isEmpty()) {
            try {
                BufferedReader bufferedReader;
                File file = new File(AppConfig.deviceId + "sensitive_words");
                if (file.exists())
                    bufferedReader = new BufferedReader(new FileReader(file));
                else {
                    InputStreamReader reader = new InputStreamReader(BaseApplication.instance.getResources().getAssets().open("sensitive_words"));
                    bufferedReader = new BufferedReader(reader);
                }
                String str;
                while ((str = bufferedReader.readLine()) != null)
                    sensitiveWords.add(str);
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String filter(String text) {
        loadWords();
        Iterator iterator = sensitiveWords.iterator();
        StringBuffer buffer = new StringBuffer();
        while (iterator.hasNext()) {
            String temp = (String) iterator.next();
            // A word is masked when either the word or the text contains the other. replace then
            // changes every occurrence into asterisks of the same length, so text abcd with word
            // bc becomes a**d. If only the word contains the text, replace finds nothing and the
            // text stays the same.
            if (temp.contains(text) || text.contains(temp)) {
                buffer.delete(0, buffer.length());
                for (int i = 0; i < temp.length(); i++) {
                    buffer.append("*");
                }
                text = text.replace(temp, buffer.toString());
            }
        }
        return text;
    }

    public static void updateWords() {
        String lastTime = AppHelper.getString("getSensitiveWordsFile");
        if (!TextUtils.isEmpty(lastTime)) {
            // 12 * 3600 * 1000 is 43,200,000 ms, a twelve-hour window counted from the stored
            // timestamp.
            if (System.currentTimeMillis() - Long.parseLong(lastTime) < 12 * 3600 * 1000)
                return;
        }
        // The timestamp is saved before the download runs, so even a failed download waits out the
        // full window.
        AppHelper.putString("getSensitiveWordsFile", "" + System.currentTimeMillis());
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ImageDownloader downloader = new ImageDownloader();
                downloader.downloadFile("http://conf.appconfig.example/app/android/com.quavatra.girlscalendar/sensitive_words", AppConfig.deviceId, "sensitive_words");
            }
        });
    }
}
