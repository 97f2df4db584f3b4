/*
 * Sends fire-and-forget tracking events for the billboard to a log-store endpoint through a
 * separately keyed API client. submitEvent gathers device, region, orientation and SDK fields into
 * query parameters and lays the caller's params over them. It subscribes on an IO thread with
 * callbacks that ignore both the result and any error. getXUA packs a second set of client fields
 * into one ampersand-joined string, sent as the XUA parameter.
 */
package com.tapsdk.billboard.model;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.oauth.RegionType;
import com.tds.common.oauth.utils.RegionUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.DeviceUtils;
import com.tds.common.utils.GUIDHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TrackDataModel {

    private static TrackDataModel instance = null;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static TrackDataModel getInstance() {
        if (instance == null) {
            instance = new TrackDataModel();
        }
        return instance;
    }

    public void submitEvent(Activity activity, TapConfig tapConfig, Map<String, String> params) {
        // A missing activity or config, or an activity that is no longer alive, drops the event
        // silently; the activity is needed to read the orientation.
        if (activity == null || tapConfig == null) {
            return;
        }

        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        TdsApiClient apiClient = Skynet.getInstance().getTdsApiClient("TapBillboardTrackSDK");
        String path = "/logstores/web_tds_logs/track";
        Map<String, String> queries = new HashMap<>();
        // A failure in any lookup below is caught and logged, and the event is still sent with the
        // fields gathered before it.
        try {
            queries.put("APIVersion", "0.6.0");
            queries.put("client_id", tapConfig.clientId);
            queries.put("os", "Android");
            // "1" means portrait; landscape and undefined orientation both report "2".
            queries.put("orientation", (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "1" : "2");
            // "cn" is sent when the region derived from tapConfig.regionType is CN, "intl" for any
            // other region.
            queries.put("area", (RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN)) ?
                    "cn" : "intl");
            queries.put("log_type", "events");
            queries.put("time", String.valueOf(System.currentTimeMillis()));
            // Each event gets a fresh random id and the current time in milliseconds.
            queries.put("t_log_id", UUID.randomUUID().toString());
            queries.put("sdk_vc", "32701001");
            queries.put("sv", Build.VERSION.RELEASE);
            queries.put("dv", DeviceUtils.getManufacturer());
            queries.put("md", DeviceUtils.getModel());
            queries.put("XUA", getXUA(tapConfig));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Caller params are added last, so a key such as "time" in params overwrites the default
        // value.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                queries.put(entry.getKey(), entry.getValue());
            }
        }

        Map<String, String> headers = new HashMap<>();
        Observable<String> eventObservable = apiClient.getAsync(path, queries, headers);
        // The subscription is not kept and both callbacks do nothing, so delivery failures never
        // reach the caller.
        eventObservable
                .subscribeOn(Schedulers.io())  // 建议在IO线程（子线程）订阅
                .observeOn(AndroidSchedulers.mainThread())  // 建议在主线程（UI线程）接收返回数据
                .subscribe(
                        new Action1<String>() {
                            @Override
                            public void call(String s) {
                                //上传成功
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                //发生错误
                            }
                        });
    }

    /**
     * Builds KEY=value pairs joined by "&", such as V=1&PLT=Android. Values are appended as they
     * are, and pair order follows HashMap iteration, so it is not fixed.
     */
    private String getXUA(TapConfig tapConfig) {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("V", "1");
        // regionType 0 selects "tdsBillboard" as PN; every other value selects "tdsBillboardIntl".
        if (tapConfig.regionType == 0) {
            headerMap.put("PN", "tdsBillboard");
        } else {
            headerMap.put("PN", "tdsBillboardIntl");
        }

        try {
            // A failure in any lookup here is logged, and the string is still built from the pairs
            // added before it.
            headerMap.put("LANG", LocalizeManager.getPreferredLanguageString());
            headerMap.put("UID", GUIDHelper.INSTANCE.getUID());
            headerMap.put("PLT", "Android");
            headerMap.put("SDKVC", "32701001");
            headerMap.put("CID", tapConfig.clientId);
            headerMap.put("DEB", Build.MANUFACTURER);
            headerMap.put("DEM", Build.MODEL);
            headerMap.put("OSV", Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder strBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            if (strBuilder.length() != 0) {
                strBuilder.append("&");
            }
            strBuilder.append(entry.getKey()).append("=").append(entry.getValue());
        }

        return strBuilder.toString();
    }
}
