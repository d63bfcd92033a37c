/*
 * Keeps strings and Java-serialized objects in one shared preferences file, and date-prefixed
 * strings in a second file, alongside small formatting, validation, hashing and device-query
 * helpers. Both preference handles are static fields opened lazily from BaseApplication.instance
 * by whichever accessor runs first, so that instance must be set before any put or get call.
 * putObject stores an object as Base64 text of its serialized bytes, and getObject reverses that
 * under the same key. Today values carry the current yyyy-MM-dd date in their key, so a read after
 * midnight misses what was written the day before.
 */
package com.quavatra.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Base64;

import com.quavatra.base.BaseApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class AppHelper {

    /**
     * Name of the main preferences file; the today file name is written out separately in
     * putTodayString and getTodayString.
     */
    private static String prefsName = "rhythm";
    /**
     * Stays null until the first accessor opens it, so outside code reading these public fields
     * directly may find null.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences todayPrefs;


    /**
     * 保存字符串，key值统一
     */
    public static void putString(String key, String value) {
        if (prefs == null) {

            prefs = BaseApplication.instance.getSharedPreferences(prefsName,
                    Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes to disk synchronously and blocks the calling thread until the write
        // finishes.
        editor.commit();
    }

    /**
     * 获取字符串
     */
    public static String getString(String key) {
        if (prefs == null) {
            prefs = BaseApplication.instance.getSharedPreferences(prefsName,
Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
        }
        // An absent key also yields an empty string, so callers cannot tell a stored "" from a
        // missing entry.
        return prefs.getString(key, "");
    }

    /**
     * 保存对象
     */
    public static void putObject(String key, Object value) {
        if (prefs == null) {
            prefs = BaseApplication.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
        }
        SharedPreferences.Editor editor = prefs.edit();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            // The value must be Serializable; otherwise writeObject throws
            // NotSerializableException, an IOException caught below, so nothing is committed and
            // any earlier value under the key remains.
            oos.writeObject(value);
            editor.putString(key, new String(Base64.encode(baos.toByteArray(),
                    Base64.DEFAULT)));
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) baos.close();
                if (oos != null) oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取对象通用方法
     */
    @SuppressWarnings("unchecked")
    public static <T extends Object> T getObject(String key, Class<T> clz) {
        if (prefs == null) {
            prefs = BaseApplication.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
        }
        Object o = null;
        // The contains check keeps the null default from reaching Base64.decode; the stored text
        // is expected to be what putObject wrote with the same DEFAULT flag.
        if (prefs.contains(key)) {
            byte[] base64 = Base64.decode(prefs.getString(key, null),
                    Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64);
            ObjectInputStream bis = null;
            try {
                bis = new ObjectInputStream(bais);
                // The cast is not checked at runtime, so a stored object of another type surfaces
                // as ClassCastException where the caller uses the result.
                o = (T) bis.readObject();
                return (T) o;
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bais != null) bais.close();
                    if (bis != null) bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the key is absent or reading the object failed with one of the exceptions
        // caught above.
        return null;
    }


    /**
     * 存当天的
     */
    public static void putTodayString(String key, String value) {
        if (todayPrefs == null) {
            todayPrefs = BaseApplication.instance.getSharedPreferences("rhythm_today", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
        }

        SharedPreferences.Editor editor = todayPrefs.edit();
        // The key becomes the date, an underscore and the caller's key, for example
        // "<yyyy-MM-dd>_steps", so entries from different days never collide.
        key = getDateString() + "_" + key;
        editor.putString(key, value);
        editor.commit();
    }

    public static String getTodayString(String key) {
        if (todayPrefs == null) {
            todayPrefs = BaseApplication.instance.getSharedPreferences("rhythm_today", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
        }
        // Builds the same date-prefixed key as putTodayString, so only values written on the
        // current calendar day are found; anything else returns "".
        key = getDateString() + "_" + key;
        return todayPrefs.getString(key, "");
    }

    /**
     * Formats the current time in the device's default time zone; if formatting throws, it returns
     * "" and today keys would then start with "_".
     */
    public static String getDateString() {
        SimpleDateFormat dateFormat;
        String dateString = "";
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateString = dateFormat.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }
    /**
     * 保留两位小数
     */
    public static String formatFloat(float f) {
        // The == test also matches -0.0f, since the two float zeros compare equal, so both print
        // as "0.00".
        if (f == 0.00f) {
            return "0.00";
        }
        // "#0.00" keeps at least one integer digit and exactly two decimals, e.g. 3.14159f gives
        // "3.14" and 0.5f gives "0.50".
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(f);
    }


    public static String formatFloatTrimmed(float f) {
        if (f == 0.00f) {
            return "0";
        }
        DecimalFormat df = new DecimalFormat("#0.00");
        String formated = df.format(f);

        // Trims trailing zeros of the two-decimal form: "3.00" becomes "3", "2.50" becomes "2.5",
        // and "1.25" stays as is.
        if (formated.endsWith(".00")) {
            formated = formated.substring(0, formated.length() - 3);
        } else if (formated.endsWith("0")) {
            formated = formated.substring(0, formated.length() - 1);
        }
        return formated;

    }

    /**
     * uri is used as a package name; GET_UNINSTALLED_PACKAGES also matches packages uninstalled
     * with their data kept, and an unknown name throws NameNotFoundException, giving false.
     */
    public final static boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(uri, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The message is upper-cased before hashing, so "abc" and "ABC" give the same digest; bytes
     * come from the platform default charset, and the result is 32 lowercase hex characters.
     */
    public static String md5(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(message.toUpperCase().getBytes());
            StringBuffer sb = new StringBuffer();
            for (byte each : b) {
                int value = each & 0xff;
                String str = Integer.toHexString(value);
                // toHexString drops leading zeros, e.g. 0x0a gives "a", so single digits are
                // padded to keep two characters per byte.
                if (str.length() == 1) {
                    sb.append("0");
                }
                sb.append(str);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        // Allows an optional 0, 86 or 17951 prefix, then one of the listed three-digit prefixes,
        // then exactly eight digits, with nothing else before or after.
        Pattern pattern = Pattern.compile("^(0|86|17951)?(13[0-9]|15[012356789]|16[0-9]|17[0-9]|18[0-9]|19[0-9]|14[57])[0-9]{8}$");
        return pattern.matcher(phoneNumber).matches();

    }

    public static String getMacAddress(Context context) {
        // Twelve zeros are returned when there is no Wi-Fi service, no connection info, an empty
        // address or any exception; otherwise the address has its colons removed.
        String macAddress = "000000000000";
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wm == null ? null : wm.getConnectionInfo();
            if (wInfo != null) {
                macAddress = TextUtils.isEmpty(wInfo.getMacAddress()) ? "000000000000" : wInfo.getMacAddress().replace(":", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            macAddress = "000000000000";
        }
        return macAddress;
    }

    /**
     * Does nothing unless a today accessor has already opened todayPrefs in this process.
     */
    public static void clearToday() {
        if(todayPrefs!=null){
            todayPrefs.edit().clear().commit();
        }
    }
}
