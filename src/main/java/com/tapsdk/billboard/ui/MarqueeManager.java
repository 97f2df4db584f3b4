/*
 * Keeps one process-wide manager that polls every five minutes for unread scrolling announcements
 * and shows them one at a time in a dialog fragment added to the caller's activity. config must
 * run before anything else, and startFetchMarqueeData starts a Timer whose task first makes sure a
 * style config exists (preset, fetched or cached), then queries unread ids, loads their details
 * and passes the Marquee entries to showMarquee. The dialog calls back into onScrollFinish, which
 * drops the finished item from dataCache, records it as read remotely, and then shows the next
 * item or dismisses. The dialog's background and foreground callbacks set runInBackground, which
 * lets timer ticks be skipped. stopFetchMarqueeData cancels polling and, when asked, also
 * dismisses the dialog.
 */
package com.tapsdk.billboard.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;

import com.tapsdk.billboard.Callback;
import com.tapsdk.billboard.MarqueeListener;
import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.PatternAllConfig;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tapsdk.billboard.model.BillboardDataModel;
import com.tapsdk.billboard.model.TrackDataModel;
import com.tapsdk.billboard.utils.FontCacheUtil;
import com.tapsdk.billboard.utils.TapBillboardLogger;
import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.widgets.image.ImageTarget;
import com.tds.common.widgets.image.TdsImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class MarqueeManager implements MarqueeTextView.ScrollStateChangeListener,
        MarqueeDialog.DialogShowStateListener {

    /**
     * Also serves as the started flag: startFetchAndTask returns at once while it is non-null, so
     * repeated start calls never schedule twice. stopFetchMarqueeData nulls it so that a later
     * start builds a new Timer, since a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Weak references keep the manager from holding the dialog or activity alive, so every use
     * checks get() for null first.
     */
    private WeakReference<MarqueeDialog> dialogWeakReference;
    private WeakReference<Activity> activityWeakReference;

    /**
     * Volatile because the dialog's callbacks write it while the Timer's background thread reads
     * it.
     */
    private volatile boolean runInBackground = false;
    /**
     * Set by startFetchMarqueeData and cleared only by stopFetchMarqueeData(true); showMarquee
     * drops results while it is false, so responses that arrive after a clearing stop are not
     * shown.
     */
    private boolean needShowing = false;
    /**
     * Comes either from setMarqueeConfig or lazily from fetchTemplateDetail; once it is non-null,
     * fetchTemplateDetail makes no network call.
     */
    private MarqueeConfig marqueeConfig;
    /**
     * The item the dialog is showing; each assignment takes dataCache.get(0), and onScrollFinish
     * later removes it from the queue.
     */
    private Marquee currentShowData;
    private TapConfig tapConfig;

    /**
     * Copy-on-write, so listeners can be added or removed while onShow or onClose iterate over
     * them; registering the same listener twice has no effect.
     */
    private final Set<MarqueeListener> marqueeListenerSet = new CopyOnWriteArraySet<>();
    /**
     * Queue of items still to show; each showMarquee call replaces it wholesale and onScrollFinish
     * shrinks it by one.
     */
    private final ArrayList<Marquee> dataCache = new ArrayList<>();
    private final BillboardDataModel marqueeDataModel = new BillboardDataModel();
    private String deviceId;

    private MarqueeManager() {
    }

    /**
     * The enum holder creates the instance during enum class initialisation, which the JVM
     * performs once and thread-safely.
     */
    public static MarqueeManager getInstance() {
        return Single.INSTANCE.marqueeManager;
    }

    /**
     * Must run before the other calls: setMarqueeConfig ignores its input while tapConfig is null,
     * and fetchTemplateDetail reports an error.
     */
    public void config(TapConfig config, String deviceId) {
        this.tapConfig = config;
        this.deviceId = deviceId;
    }

    /**
     * 设置跑马灯样式配置，并预加载字体和图标
     *
     * @param marqueeConfig 样式配置
     */
    public void setMarqueeConfig(MarqueeConfig marqueeConfig) {
        // Without tapConfig there is no app context for the icon preload, so the whole config is
        // dropped rather than stored, and the timer task will fetch one from the server later.
        if (tapConfig == null || marqueeConfig == null) {
            return;
        }
        this.marqueeConfig = marqueeConfig;
        preloadFontFile(marqueeConfig);
        preloadIcon(tapConfig.appContext, marqueeConfig);
    }

    /**
     * The flag and the listener are set before the activity check, so a null activity still
     * registers the listener but starts no polling. Each call replaces the activity reference even
     * while a timer is running, so later dialogs attach to the newest activity.
     */
    public void startFetchMarqueeData(Activity activity, MarqueeListener listener) {
        needShowing = true;
        if (listener != null) registerMarqueeListener(listener);
        if (activity == null) return;
        activityWeakReference = new WeakReference<>(activity);
        startFetchAndTask();
    }

    /**
     * Requests the typeface ahead of time through the same FontCacheUtil lookup that
     * MarqueeTextView.setFontUrl uses; the outcome is only logged, and system-font configs or an
     * empty URL skip it.
     */
    private void preloadFontFile(MarqueeConfig marqueeConfig) {
        if (marqueeConfig == null || marqueeConfig.useSystemFont) {
            return;
        }
        String fontUrl = marqueeConfig.customFont;
        if (!TextUtils.isEmpty(fontUrl)) {
            FontCacheUtil.getInstance().getTypeFaceByFontUrl(fontUrl, new FontCacheUtil.FontCallback() {
                @Override
                public void onSuccess(Typeface typeface) {
                    TapBillboardLogger.d(" preload billboard marquee font success");
                }

                @Override
                public void onFail(Throwable t) {
                    TapBillboardLogger.d(" preload billboard marquee font fail" + t.getMessage());
                }
            });
        }
    }

    /**
     * Starts the icon download in advance via TdsImage; the bitmap is thrown away and only success
     * or failure is logged.
     */
    private void preloadIcon(Context context, MarqueeConfig marqueeConfig) {
        if (context == null || marqueeConfig == null || marqueeConfig.icon == null || TextUtils.isEmpty(marqueeConfig.icon.url)) {
            return;
        }
        TdsImage.get(context).load(marqueeConfig.icon.url)
                .into(new ImageTarget() {
                    @Override
                    public void onSuccess(Bitmap result) {
                        TapBillboardLogger.d(" preload billboard marquee icon success");
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        TapBillboardLogger.d(" preload billboard marquee icon fail");
                    }
                });
    }

    /**
     * 获取跑马灯样式配置，请求失败时使用本地缓存
     *
     * @param callback : 获取配置的结果回调
     */
    private void fetchTemplateDetail(final Callback<Void> callback) {
        if (tapConfig == null) {
            if (callback != null) {
                callback.onError(new TapBillboardException(-1, "params error : tapConfig is null"));
            }
            return;
        }
        // With no config yet, all pattern configs are fetched on the io scheduler and delivered on
        // the main thread; a response without a marquee part or an error falls back to the local
        // cache. With a config already set, onSuccess runs at once on the caller's thread, which
        // for the timer task is the Timer thread, so fetchMarqueeDataAndShow can start from either
        // thread.
        if (marqueeConfig == null) {
            marqueeDataModel.getAllPatternDetail(tapConfig.appContext,
                            tapConfig.clientId, deviceId, tapConfig.clientToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<PatternAllConfig>() {
                        @Override
                        public void call(PatternAllConfig response) {
                            if (response == null || response.getMarqueeConfig() == null) {
                                getCacheConfig(callback);
                                return;
                            }
                            marqueeConfig = response.getMarqueeConfig();
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            getCacheConfig(callback);
                        }
                    });
        } else {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }

    }

    /**
     * Succeeds only if the cached PatternAllConfig exists and holds a marquee config. Otherwise
     * the timer task logs the error and skips this tick, and the next tick five minutes later
     * tries the network again.
     */
    private void getCacheConfig(Callback<Void> callback) {
        PatternAllConfig configCache = PatternAllConfig.getCache(tapConfig.appContext);
        if (configCache != null && configCache.getMarqueeConfig() != null) {
            marqueeConfig = configCache.getMarqueeConfig();
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError(new TapBillboardException(-1, "no valid marqueeConfig"));
        }
    }

    private void startFetchAndTask() {
        if (timer != null) {
            return;
        }
        // The first run has zero delay, so a fetch starts right away; after that a run comes every
        // 300000 ms, which is five minutes.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // A tick is skipped only while a dialog is still referenced and the app is in the
                // background. Once onScrollFinish clears the reference after the last item, ticks
                // run again even in the background.
                if (dialogWeakReference != null && dialogWeakReference.get() != null
                        && runInBackground) {
                    return;
                }
                fetchTemplateDetail(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        fetchMarqueeDataAndShow();
                    }

                    @Override
                    public void onError(TapBillboardException e) {
                        TapBillboardLogger.d(" fetch marquee config fail "
                                + (e == null ? "" : e.message));
                    }
                });
            }
        };
        // 每 5 分钟拉取一次
        timer.schedule(timerTask, 0L, 300000L);
    }

    /**
     * 请求未读跑马灯列表，拉取详情后展示
     */
    private void fetchMarqueeDataAndShow() {
        // Two steps: first the unread ids for the configured dimensionSet and the "marquee" type,
        // then their details in the preferred language. If either step fails or returns nothing,
        // nothing changes and any dialog already on screen keeps its queue.
        marqueeDataModel.queryUnreadItemAsync(tapConfig.clientId,
                        deviceId,
                        tapConfig.tapBillboardConfig.dimensionSet,
                        "marquee",
                        tapConfig.clientToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponseBean<UnreadItem>>() {
                    @Override
                    public void call(ListResponseBean<UnreadItem> response) {
                        // An unsuccessful response or an empty list ends the tick without a detail
                        // request.
                        if (response.success) {
                            List<UnreadItem> unreadItemList = response.dataList;
                            if (unreadItemList != null && unreadItemList.size() > 0) {
                                List<Integer> idList = new ArrayList<>();
                                for (UnreadItem item : unreadItemList) {
                                    idList.add(item.id);
                                }
                                marqueeDataModel.queryUnreadDetailsAsync(tapConfig.clientId,
                                                deviceId, idList, tapConfig.clientToken, LocalizeManager.getPreferredLanguageString())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<ListResponseBean<Announcement>>() {
                                            @Override
                                            public void call(ListResponseBean<Announcement> response) {
                                                if (response.success
                                                        && response.dataList != null
                                                        && response.dataList.size() > 0) {
                                                    ArrayList<Marquee> marqueeArrayList
                                                            = new ArrayList<>();
                                                    for (Announcement detail : response.dataList) {
                                                        // Details come back typed as Announcement, and only
                                                        // the Marquee subclasses are kept; if none remain,
                                                        // showMarquee is not called.
                                                        if (detail instanceof Marquee) {
                                                            marqueeArrayList.add(
                                                                    (Marquee) detail);
                                                        }
                                                    }
                                                    if (marqueeArrayList.size() > 0) {
                                                        showMarquee(marqueeArrayList);
                                                    }
                                                }
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                throwable.printStackTrace();
                                            }
                                        });
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * With isClear false only polling stops, and a dialog on screen still plays out its queue.
     * With true, future showMarquee calls are also blocked and the dialog is dismissed. Listeners
     * stay registered in both cases.
     */
    public void stopFetchMarqueeData(boolean isClear) {
        if (isClear) {
            needShowing = false;
            if (dialogWeakReference != null
                    && dialogWeakReference.get() != null
                    && dialogWeakReference.get().getDialog() != null
                    && dialogWeakReference.get().getDialog().isShowing()) {
                dialogWeakReference.get().clearAndDismiss();
                dialogWeakReference.clear();
            }
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each call replaces the whole queue and shows its first item. If a dialog is showing, it is
     * reused through resetMarqueData, and the item that was on screen is replaced without a
     * reading record, because only onScrollFinish submits one.
     */
    private void showMarquee(ArrayList<Marquee> marqueeArrayList) {
        if (marqueeArrayList == null || marqueeArrayList.size() == 0 || !needShowing) {
            return;
        }
        if (activityWeakReference == null || activityWeakReference.get() == null) {
            return;
        }
        dataCache.clear();
        dataCache.addAll(marqueeArrayList);
        currentShowData = dataCache.get(0);
        // 曝光事件打点
        final Map<String, String> values = new HashMap<>();
        // The exposure event is sent before the dialog branch, so every successful fetch with
        // items sends one, whether a new dialog is created or the existing one is reused.
        values.put("template", "marquee");
        values.put("action", "app_init");
        values.put("init_from", "sdk");
        TrackDataModel.getInstance().submitEvent(activityWeakReference.get(), tapConfig, values);
        if (dialogWeakReference != null
                && dialogWeakReference.get() != null
                && dialogWeakReference.get().getDialog() != null
                && dialogWeakReference.get().getDialog().isShowing()) {
            dialogWeakReference.get().resetMarqueData(currentShowData);
        } else {
            Activity activity = activityWeakReference.get();
            // The new dialog gets the first item and the config as Serializable arguments. It
            // reports scroll completion and background or foreground changes back to this manager,
            // and its show and close events are passed on to every listener registered at the time
            // they fire.
            final MarqueeDialog marqueeDialog = new MarqueeDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable("detail", currentShowData);
            bundle.putSerializable("marqueeConfig", marqueeConfig);
            marqueeDialog.setArguments(bundle);
            // 设置无标题样式
            marqueeDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
            marqueeDialog.setScrollStateChangeListener(this);
            marqueeDialog.registerShowStateListener(this);
            marqueeDialog.setMarqueeListener(new MarqueeListener() {
                @Override
                public void onShow(Marquee data, MarqueeConfig config) {
                    for (MarqueeListener listener : marqueeListenerSet) {
                        listener.onShow(data, config);
                    }
                }

                @Override
                public void onClose() {
                    for (MarqueeListener listener : marqueeListenerSet) {
                        listener.onClose();
                    }
                }
            });
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state; the fragment is tagged with the dialog's simple class name. Because the
            // commit is not run at once, getDialog() may still be null just after this, which is
            // why the showing checks test it.
            ft.add(marqueeDialog, marqueeDialog.getClass().getSimpleName());
            ft.commitAllowingStateLoss();
            dialogWeakReference = new WeakReference<>(marqueeDialog);
        }
    }

    @Override
    public void onScrollFinish() {
        // The finished item is removed and reported as read even if the dialog is gone. Example:
        // with queue [A, B], A finishing removes A, submits A.id and shows B; B finishing leaves
        // the queue empty, so the dialog is dismissed and its reference cleared.
        if (currentShowData != null) {
            dataCache.remove(currentShowData);
            //提交无需再次展示的信息到云端
            submitReadingRecord(currentShowData.id);
        }
        if (dialogWeakReference == null
                || dialogWeakReference.get() == null
                || !dialogWeakReference.get().getDialog().isShowing()) {
            return;
        }
        if (dataCache.size() == 0) {
            dialogWeakReference.get().clearAndDismiss();
            dialogWeakReference.clear();
        } else {
            currentShowData = dataCache.get(0);
            dialogWeakReference.get().resetMarqueData(dataCache.get(0));
        }
    }

    /**
     * Sends a single-id list; both subscribe and observe use the io scheduler because the result
     * is only logged. Nothing is sent while tapConfig is null.
     */
    private void submitReadingRecord(int id) {
        if (tapConfig == null) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(id);
        marqueeDataModel.submitMarqueeReadingRecord(tapConfig.clientId, deviceId, ids, tapConfig.clientToken)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String result) {
                        TapBillboardLogger.d("submit marquee result success");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        TapBillboardLogger.d("submit marquee result fail : " + throwable.getMessage());
                    }
                });
    }

    @Override
    public void onEnterBackground() {
        // Reported by the dialog; only the timer task reads it, and only in combination with a
        // live dialog reference.
        runInBackground = true;
    }

    @Override
    public void onEnterForeground() {
        runInBackground = false;
    }

    /**
     * Listeners stay registered across stop and start, and only the unregister methods remove
     * them.
     */
    public void registerMarqueeListener(MarqueeListener listener) {
        marqueeListenerSet.add(listener);
    }

    public void unRegisterMarqueeListener(MarqueeListener listener) {
        marqueeListenerSet.remove(listener);
    }

    public void unRegisterAllMarqueeListeners() {
        marqueeListenerSet.clear();
    }

    /**
     * Enum-based holder giving a single lazily created instance without explicit locking.
     */
    enum Single {
        INSTANCE;

        MarqueeManager marqueeManager = new MarqueeManager();
    }

}
