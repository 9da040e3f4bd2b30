package com.evdario.util;

import android.content.Context;

import com.evdario.bean.P1;
import com.evdario.courses.AppConfig;

import java.net.URLEncoder;
import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书Api接口
 */
public class ServerClient {

    private static String baseUrl = "http://" + AppConfig.serverHost + "/wooer";

    /**
     * 发送接口请求
     * 
     * @param action 接口名称
     * @param params 请求参数
     * @return 响应 JSON，失败返回 null
     */
    static JSONObject request(String action, JSONObject params) {
        JSONObject jo = null;
        try {
            String query = "action=" + URLEncoder.encode(action, "UTF-8") + "&sid="
                    + URLEncoder.encode(StringUtils.sessionId, "UTF-8") + "&token="
                    + URLEncoder.encode(StringUtils.token, "UTF-8") + "&params="
                    + URLEncoder.encode(params.toString(), "UTF-8");
            String response = NetworkUtils.fetch(baseUrl, query);
            jo = new JSONObject(response);
        }
        catch (Exception e) {
        }
        return jo;
    }

    /**
     * 查询图书
     * 
     * @param context
     * @param bookId
     * @return 响应中的 uu 字段，失败返回 null
     */
    public static String queryBook(Context context, long bookId) {
        String uu = null;
        try {
            JSONObject params = new JSONObject();
            try {
                params.put("bid", bookId);
            }
            catch (JSONException e) {
            }
            String query = "action=" + URLEncoder.encode("queryBook", "UTF-8") + "&sid="
                    + URLEncoder.encode(StringUtils.sessionId, "UTF-8") + "&token="
                    + URLEncoder.encode(StringUtils.token, "UTF-8") + "&params="
                    + URLEncoder.encode(params.toString(), "UTF-8");
            String response = NetworkUtils.fetch(baseUrl, query);
            JSONObject jo = new JSONObject(response);
            uu = jo.optString("uu");
            long uv = jo.optLong("uv");
            if (uv >= 0) {
                BookDataStore
                        .getKeyValue(context, StringUtils.formatTimestamp(new Timestamp(uv)));
            }
        }
        catch (Exception e) {
        }
        return uu;
    }

    /**
     * 刷新图书
     * 
     * @param context
     * @param bookId
     * @param goodsName
     * @return 到期时间或服务端返回的 uv 值，请求失败返回 0
     */
    public static long refreshBook(Context context, long bookId, String goodsName) {
        long uu = 0;
        try {
            JSONObject params = new JSONObject();
            try {
                params.put("bid", bookId);
            }
            catch (JSONException e) {
            }
            String query = "action=" + URLEncoder.encode("refreshBook", "UTF-8") + "&sid="
                    + URLEncoder.encode(StringUtils.sessionId, "UTF-8") + "&token="
                    + URLEncoder.encode(StringUtils.token, "UTF-8") + "&params="
                    + URLEncoder.encode(params.toString(), "UTF-8");
            String doGet = NetworkUtils.fetch(baseUrl, query);
            JSONObject jo = new JSONObject(doGet);
            double amount = 0.16;
            int uui = jo.optInt("uu");// 大于零时按一百年有效期处理并保存本地授权
            long uv = jo.optLong("uv");
            if (uui > 0) {
                uu = System.currentTimeMillis() + 100L * 365 * 24 * 60 * 60 * 1000;
                try {
                    P1 license = new P1();
                    String packageName = BookDataStore.buildPackageKey(bookId);
                    license.setId(packageName);
                    license.setU1(amount + "");
                    license.setU2("GDC");
                    license.setU3(goodsName);
                    license.setU4(System.currentTimeMillis());
                    String payload = "orderId=" + "refresh" + ";payType=" + "GDC" + ";amount=" + amount
                            + ";goodsName=" + goodsName;
                    license.setU5(payload);
                    license.setU6("");
                    license.setU7(SignatureUtils.computeSignature(license));
                    license.setU8("");
                    BookDataStore.saveLicense(context, license);
                }
                catch (Exception e) {
                }
            }
            else {
                uu = uv;
            }
            if (uu > 0) {
                BookDataStore.updateBookExtra(context, bookId, uu);
            }
            if (uv >= 0) {
                BookDataStore
                        .getKeyValue(context, StringUtils.formatTimestamp(new Timestamp(uv)));
            }
        }
        catch (Exception e) {
        }
        return uu;
    }

    /**
     * 查询卡片
     * 
     * @param courseId
     * @return 响应中的 uu 字段，失败返回 null
     */
    public static String queryPomeCard(long courseId) {
        String uu = null;
        try {
            JSONObject params = new JSONObject();
            params.put("cid", courseId);
            JSONObject jo = request("queryPomeCard", params);
            uu = jo.optString("uu");
        }
        catch (Exception e) {
        }
        return uu;
    }

}
