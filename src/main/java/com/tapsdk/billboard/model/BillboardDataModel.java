/*
 * Builds and sends the billboard's announcement and pattern requests through one shared API
 * client, returning each as an Observable. Every method signs its call the same way: the client id
 * goes in as a query parameter, and the x-lc-id and x-lc-sign headers are derived from the client
 * id and client token. Unread queries, detail lookups and read or unread marks go to announcement
 * endpoints. Pattern configs come from pattern endpoints and are parsed by hand from the raw
 * response text. The class has no fields, so no state is kept between calls.
 */
package com.tapsdk.billboard.model;

import android.content.Context;

import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.PatternAllConfig;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tds.common.entities.Pair;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.json.TypeRef;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Func1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端数据接口类
 */
public class BillboardDataModel {

    /**
     * Posts the caller's uuid, dimensions and template name to the unread endpoint and decodes the
     * reply into a list of unread items.
     */
    public Observable<ListResponseBean<UnreadItem>> queryUnreadItemAsync(
            String clientId,
            String uuid,
            Set<Pair<String, String>> dimensionSet,
            String tplName,
            String clientToken) {

        // Every method here looks up the client under this same key.
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        JSONObject requestBodyJSONObject = new JSONObject();
        Map<String, String> params = new HashMap<>();
        // client_id is sent both in the query string and in the JSON body.
        params.put("client_id", clientId);
        // Any exception while filling the body is swallowed, and the request still goes out with
        // whatever fields were set before it.
        try {
            requestBodyJSONObject.put("client_id", clientId);
            requestBodyJSONObject.put("uuid", uuid);
            JSONArray dimensionList = new JSONArray();
            // Each pair becomes its own one-key object, so the pair ("level","5") is sent as
            // {"level":"5"} inside dimension_list. A null set throws here, so the body is sent
            // without dimension_list and template.
            for (Pair<String, String> dimension : dimensionSet) {
                JSONObject dimensionJsonObject = new JSONObject();
                dimensionJsonObject.put(dimension.first, dimension.second);
                dimensionList.put(dimensionJsonObject);
            }
            requestBodyJSONObject.put("dimension_list", dimensionList);
            requestBodyJSONObject.put("template", tplName);
        } catch (Exception ignore) {
            //Left empty
        }
        String path = "/billboard/rest-api/v1/announcement/unread";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", clientId);
        // The sign is computed from the client token on each request rather than stored.
        headers.put("x-lc-sign", HttpUtil.getLcSign(clientToken));
        return tdsApiClient.postAsync(
                new TypeRef<ListResponseBean<UnreadItem>>() {
                },
                path,
                params,
                headers,
                requestBodyJSONObject);
    }

    /**
     * Fetches full announcements for the given ids in the requested language. Entries whose
     * template is "marquee" are replaced with a Marquee built from the fetched announcement.
     */
    public Observable<ListResponseBean<Announcement>> queryUnreadDetailsAsync(
            String clientId,
            String uuid,
            List<Integer> idList,
            String clientToken,
            String language) {

        // A null or empty list fails the Observable at once, without a network call. This also
        // guarantees that the trailing-comma removal below has a character to delete.
        if (idList == null || idList.size() == 0) {
            return Observable.error(new RuntimeException("invalid params ids"));
        }

        // Ids are joined with commas: [3, 7, 12] first gives "3,7,12," and the last comma is then
        // dropped, giving "3,7,12".
        StringBuilder ids = new StringBuilder();
        for (Integer i : idList) {
            ids.append(i).append(",");
        }
        ids.deleteCharAt(ids.length() - 1);

        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("uuid", uuid);
        params.put("ids", ids.toString());
        params.put("lang", language);
        String path = "/billboard/rest-api/v1/announcement/detail/multi";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", clientId);
        headers.put("x-lc-sign", HttpUtil.getLcSign(clientToken));
        return tdsApiClient.getAsync(
                new TypeRef<ListResponseBean<Announcement>>() {
                },
                path,
                params,
                headers)
                .map(new Func1<ListResponseBean<Announcement>, ListResponseBean<Announcement>>() {
                    @Override
                    public ListResponseBean<Announcement> call(ListResponseBean<Announcement> announcementListResponseBean) {
                        // A null or empty reply is passed through unchanged rather than treated as
                        // an error.
                        if (announcementListResponseBean == null ||
                                announcementListResponseBean.dataList == null ||
                                announcementListResponseBean.dataList.size() == 0) {
                            return announcementListResponseBean;
                        }

                        // Replacement happens in place by index, so list order and size stay the
                        // same. Entries with other templates keep their Announcement objects.
                        for (int i = 0; i < announcementListResponseBean.dataList.size(); ++i) {
                            if (announcementListResponseBean.dataList.get(i).template.equals("marquee")) {
                                announcementListResponseBean.dataList.set(i, new Marquee(announcementListResponseBean.dataList.get(i)));
                            }
                        }
                        return announcementListResponseBean;
                    }
                });
    }

    /**
     * Marks the given ids as read for this uuid, posting them as a JSON number array with the
     * template fixed to "marquee", and emits the raw response text.
     */
    public Observable<String> submitMarqueeReadingRecord(
            String clientId,
            String uuid,
            List<Integer> idList,
            String clientToken) {

        if (idList == null || idList.size() == 0) {
            return Observable.error(new RuntimeException("invalid params ids"));
        }

        JSONArray ids = new JSONArray();
        for (Integer i : idList) {
            ids.put(i);
        }

        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        JSONObject requestBodyJSONObject = new JSONObject();
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        try {
            requestBodyJSONObject.put("uuid", uuid);
            requestBodyJSONObject.put("client_id", clientId);
            requestBodyJSONObject.put("ids", ids);
            requestBodyJSONObject.put("template", "marquee");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", clientId);
        headers.put("x-lc-sign", HttpUtil.getLcSign(clientToken));

        String path = "/billboard/rest-api/v1/announcement/mark";
        return tdsApiClient.postAsync(path, params, headers, requestBodyJSONObject);
    }

    /**
     * Posts only uuid and client id to the unmark endpoint. Unlike the mark call, it carries no id
     * list and no template; it emits the raw response text.
     */
    public Observable<String> submitMarqueeUnReading(
            String clientId,
            String uuid,
            String clientToken) {

        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        JSONObject requestBodyJSONObject = new JSONObject();
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        try {
            requestBodyJSONObject.put("uuid", uuid);
            requestBodyJSONObject.put("client_id", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", clientId);
        headers.put("x-lc-sign", HttpUtil.getLcSign(clientToken));

        String path = "/billboard/rest-api/v1/announcement/unmark";
        return tdsApiClient.postAsync(path, params, headers, requestBodyJSONObject);
    }

    /**
     * Fetches the marquee pattern config as raw text and parses it by hand.
     * {"success":true,"data":...} yields a MarqueeConfig built from data, while success false, a
     * missing field or malformed JSON yields null instead of an error.
     */
    public Observable<MarqueeConfig> getMarqueePatternDetail(
            String clientId,
            String uuid,
            String clientToken) {

        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("uuid", uuid);
        params.put("template", "marquee");

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", clientId);
        headers.put("x-lc-sign", HttpUtil.getLcSign(clientToken));

        String path = "/billboard/rest-api/v1/pattern/detail";

        return tdsApiClient.getAsync(path, params, headers)
                .map(new Func1<String, MarqueeConfig>() {
                    @Override
                    public MarqueeConfig call(String response) {
                        MarqueeConfig marqueeConfig = null;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                // data is read as text and parsed again into its own object before
                                // the config is built from it.
                                jsonObject = new JSONObject(jsonObject.getString("data"));
                                marqueeConfig = new MarqueeConfig(jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return marqueeConfig;
                    }
                });
    }

    /**
     * Follows the same parsing pattern as getMarqueePatternDetail, but for every pattern at once.
     * The raw data text and the Context go to PatternAllConfig, and success false or a JSON
     * failure yields null. context is final so the mapping callback can capture it.
     */
    public Observable<PatternAllConfig> getAllPatternDetail(final Context context,
                                                            String clientId,
                                                            String uuid,
                                                            String clientToken) {

        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("uuid", uuid);

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", clientId);
        headers.put("x-lc-sign", HttpUtil.getLcSign(clientToken));

        String path = "/billboard/rest-api/v1/pattern/detail-all";

        return tdsApiClient.getAsync(path, params, headers)
                .map(new Func1<String, PatternAllConfig>() {
                    @Override
                    public PatternAllConfig call(String response) {
                        PatternAllConfig config = null;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                config = new PatternAllConfig(context, jsonObject.getString("data"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return config;
                    }
                });
    }
}
