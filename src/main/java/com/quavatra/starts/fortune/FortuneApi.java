package com.quavatra.starts.fortune;

import android.content.Context;

import com.quavatra.starts.model.MonthStars;
import com.quavatra.starts.model.NextWeekStars;
import com.quavatra.starts.model.TodayStars;
import com.quavatra.starts.model.TomorrowStars;
import com.quavatra.starts.model.WeekStars;
import com.quavatra.starts.model.YearStars;
import com.quavatra.starts.prefs.NetworkUtil;
import com.quavatra.starts.prefs.SharedPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import com.quavatra.base.util.HttpHelper;

public class FortuneApi {

    /**
     * Every fetch appends the sign name, a type and the request key to this prefix, so key and
     * value go into the query string as given.
     */
    private static String baseUrl = "http://web.juhe.cn:8080/constellation/getAll?consName=";

    /**
     * Returns a TodayStars on success, the string "-1" on any HTTP, result-code, parse or I/O
     * failure, and "-2" when no network is available; callers must check the type before casting.
     */
    public static Object fetchToday(Context context, String key, String value) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
                String url = baseUrl + key + "&type=today&key=" + value;
                HttpPost pos = new HttpPost(url);
                DefaultHttpClient client = HttpHelper.createClient();
                // Both connect and read time out after 12000 ms, so a stalled server fails into
                // the "-1" branch within about twelve seconds per phase.
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
                client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
                HttpResponse response = client.execute(pos);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String ret = EntityUtils.toString(response.getEntity());

                    JSONObject object = new JSONObject(ret);
                    // The body's resultcode must be the string "200"; a numeric 200 in the JSON
                    // would not match and is treated as failure.
                    if (object.has("resultcode") && "200".equals(object.get("resultcode"))) {

                        // The raw response is cached under the date, the sign key and a type
                        // suffix, e.g. "2024_03_05" + key + "_today", so each day gets a fresh
                        // entry and the cache write happens before parsing into the model.
                        SharedPrefs.putValue(context,currentDate() + key + "_today" ,ret);
                        return com.alibaba.fastjson.JSONObject.parseObject(ret,TodayStars.class);
                    } else
                        return "-1";
                } else
                    return "-1";
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else
            return "-2";
    }
    /**
     * Same contract as fetchToday with type=tomorrow, a TomorrowStars result and a "_tomorrow"
     * cache suffix.
     */
    public static Object fetchTomorrow(Context context, String key, String value) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
                String url = baseUrl + key + "&type=tomorrow&key=" + value;
                HttpPost pos = new HttpPost(url);
                DefaultHttpClient client = HttpHelper.createClient();
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
                client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
                HttpResponse response = client.execute(pos);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String ret = EntityUtils.toString(response.getEntity());

                    JSONObject object = new JSONObject(ret);
                    if (object.has("resultcode") && "200".equals(object.get("resultcode"))) {

                        SharedPrefs.putValue(context,currentDate() + key + "_tomorrow" ,ret);
                        return com.alibaba.fastjson.JSONObject.parseObject(ret,TomorrowStars.class);
                    } else
                        return "-1";
                } else
                    return "-1";
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else
            return "-2";
    }
    /**
     * Same contract as fetchToday with type=week and a WeekStars result; the cache key has no
     * type suffix, the key that the week pages read.
     */
    public static Object fetchWeek(Context context, String key, String value) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
                String url = baseUrl + key + "&type=week&key=" + value;
                HttpPost pos = new HttpPost(url);
                DefaultHttpClient client = HttpHelper.createClient();
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
                client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
                HttpResponse response = client.execute(pos);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String ret = EntityUtils.toString(response.getEntity());

                    JSONObject object = new JSONObject(ret);
                    if (object.has("resultcode") && "200".equals(object.get("resultcode"))) {

                        SharedPrefs.putValue(context,currentDate() + key ,ret);
                        return com.alibaba.fastjson.JSONObject.parseObject(ret,WeekStars.class);
                    } else
                        return "-1";
                } else
                    return "-1";
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else
            return "-2";
    }
    /**
     * Same contract as fetchToday with type=nextweek, a NextWeekStars result and a "_nextweek"
     * cache suffix.
     */
    public static Object fetchNextWeek(Context context, String key, String value) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
                String url = baseUrl + key + "&type=nextweek&key=" + value;
                HttpPost pos = new HttpPost(url);
                DefaultHttpClient client = HttpHelper.createClient();
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
                client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
                HttpResponse response = client.execute(pos);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String ret = EntityUtils.toString(response.getEntity());

                    JSONObject object = new JSONObject(ret);
                    if (object.has("resultcode") && "200".equals(object.get("resultcode"))) {

                        SharedPrefs.putValue(context,currentDate() + key + "_nextweek" ,ret);
                        return com.alibaba.fastjson.JSONObject.parseObject(ret,NextWeekStars.class);
                    } else
                        return "-1";
                } else
                    return "-1";
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else
            return "-2";
    }
    /**
     * Same contract as fetchToday with type=month, a MonthStars result and a "_month" cache
     * suffix.
     */
    public static Object fetchMonth(Context context, String key, String value) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
                String url = baseUrl + key + "&type=month&key=" + value;
                HttpPost pos = new HttpPost(url);
                DefaultHttpClient client = HttpHelper.createClient();
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
                client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
                HttpResponse response = client.execute(pos);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String ret = EntityUtils.toString(response.getEntity());

                    JSONObject object = new JSONObject(ret);
                    if (object.has("resultcode") && "200".equals(object.get("resultcode"))) {

                        SharedPrefs.putValue(context,currentDate() + key + "_month" ,ret);
                        return com.alibaba.fastjson.JSONObject.parseObject(ret,MonthStars.class);
                    } else
                        return "-1";
                } else
                    return "-1";
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else
            return "-2";
    }
    /**
     * Same contract as fetchToday with type=year, a YearStars result and a "_year" cache suffix.
     */
    public static Object fetchYear(Context context, String key, String value) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
                String url = baseUrl + key + "&type=year&key=" + value;
                HttpPost pos = new HttpPost(url);
                DefaultHttpClient client = HttpHelper.createClient();
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
                client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
                HttpResponse response = client.execute(pos);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String ret = EntityUtils.toString(response.getEntity());

                    JSONObject object = new JSONObject(ret);
                    if (object.has("resultcode") && "200".equals(object.get("resultcode"))) {

                        SharedPrefs.putValue(context,currentDate() + key + "_year" ,ret);
                        return com.alibaba.fastjson.JSONObject.parseObject(ret,YearStars.class);
                    } else
                        return "-1";
                } else
                    return "-1";
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else
            return "-2";
    }

    /**
     * Produces the cache key prefix in the device's default time zone, e.g. March 5 2024 gives
     * "2024_03_05"; a new formatter per call avoids sharing a non-thread-safe SimpleDateFormat.
     */
    public static String currentDate(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd");
       return simpleDateFormat.format(new Date());
    }

}
