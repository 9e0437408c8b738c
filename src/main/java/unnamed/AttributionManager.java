/*
 * Decides when to send device activation and attribution requests, using flags for privacy
 * consent, app launch and phone-state permission. Each request is sent only once its gates are
 * open. Trigger types from postTrigger and the privacy answer drive activateDevice,
 * requestFirstAttribution and requestPreJudge. Each success parses the response, marks it natural
 * when the ID fetch returns a non-empty value, passes it through an optional interceptor, then
 * records it with saveAttributionState. Waiters get results through the callbacks list, which
 * notifyCallbacks flushes and clears, or through the single pendingCallback used by
 * requestSourceAttribution. Attribution fields live both in memory and in a preference store that
 * is read once at construction.
 */
package unnamed;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.yao.guang.base.beans.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionManager {

    /**
     * Lazily created singleton; volatile keeps the double-checked locking in getInstance from
     * publishing a half-built object to another thread.
     */
    public static volatile AttributionManager instance;

    // 隐私是否同意
    public boolean privacyAgreed = false;

    // 是否已拉起app
    public boolean launched = false;

    // 本地缓存
    public PreferenceStore cache;

    // ========== 缓存字段 ==========
    // 归因渠道
    public String activityChannel;
    // 是自然量还是非自然量
    public boolean natureChannel;
    // 业务类型
    public int attributionType;
    // 是否归因成功
    public boolean attributionSuccess;
    // 重试次数
    public int preJudgeRetryCount = 0;
    /**
     * Each retry counter allows one automatic retry: the matching error handler retries only while
     * the counter is 0, and sets it to 1 before retrying.
     */
    public int firstRetryCount = 0;
    public int reattributionRetryCount = 0;
    // 缓存是否已加载
    public boolean cacheLoaded = false;

    // ========== 状态标志 ==========
    // 是否已激活（今日）
    public boolean activatedToday;
    /**
     * Wall-clock millis of the last successful activation; isSameDay compares it with now to
     * decide whether activatedToday still applies.
     */
    public long lastActivateTime;
    /**
     * In-flight guard for activateDevice; set just before the request and cleared in
     * onActivateSuccess or in the error handler.
     */
    public boolean activating;

    // 是否待归因
    public boolean pendingAttribution;
    // 是否正在预判（防重复）
    public boolean preJudgeRunning;
    // 是否正在首次归因（防重复）
    public boolean firstAttributionRunning;
    // 隐私是否被拒绝
    public boolean attributionRejected;

    // 延迟激活控制
    public boolean delayActivatePending;
    /**
     * Per-device minute offset in the range 0 to 9, taken from the device id hash. A value of 0
     * also means "not computed yet", so a device whose offset is 0 just recomputes the same 0 on
     * each call.
     */
    public int delayMinute;

    /**
     * Bound to the main looper; used to run the delayed midnight activation.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 归因结果回调列表
    public List<AttributionCallback> callbacks;

    // 待处理的异步回调
    public ResultCallback pendingCallback;

    /**
     * Last activation response. requestSourceAttribution returns it for repeat calls on the same
     * day, and its behaviorCodes filter reportBehavior.
     */
    public AttributionBean attributionBean;

    // 标记是否有手机状态权限
    public boolean hasPhonePermission = false;

    // 逻辑自然量标志
    public Boolean logicNature;

    // 开发模式下待执行的 SdkConfig 重置
    public boolean pendingRefresh = false;

    /**
     * Must run after AppEnv.application() is available, because the permission check, the
     * preference store and loadCache all use it.
     */
    public AttributionManager() {
        //Android 10 及以上无需手机状态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPhonePermission = true;
        } else {
            // Below Android 10 the flag comes from a runtime check of READ_PHONE_STATE. If it is
            // not granted, activation waits until trigger type 1 or 2 sets the flag.
            int checkPermission = ContextCompat.checkSelfPermission(AppEnv.application(), Manifest.permission.READ_PHONE_STATE);
            if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                hasPhonePermission = true;
            }
        }
        cache = new PreferenceStore(AppEnv.application(), "scenesdkother");
        // Copy-on-write list, so notifyCallbacks can iterate while another thread adds a callback.
        callbacks = new CopyOnWriteArrayList<>();
        // Besides reading the stored fields, loadCache pushes a cached channel to the SDK when one
        // exists.
        loadCache();
    }

    /**
     * The first caller builds the instance inside the class lock; later callers return the
     * existing instance without locking.
     */
    public static AttributionManager getInstance() {
        if (instance == null) {
            synchronized (AttributionManager.class) {
                if (instance == null) {
                    instance = new AttributionManager();
                }
            }
        }
        return instance;
    }

    /**
     * 触发归因
     */
    public void postTrigger(int type) {
        // Trigger handling runs on the thread chosen by ThreadUtil.post, not on the caller's
        // thread.
        ThreadUtil.post(() -> handleTriggerType(type));
    }

    /**
     * Types 1 and 2 report that phone permission is now granted: they set the flag and try
     * activation, but only the first time. Types 3 and 4 act only on the first launch, because
     * launched then stays true. Any other type does nothing.
     */
    private void handleTriggerType(int type) {
        switch (type) {
            case 1:
            case 2:
                if (!hasPhonePermission) {
                    hasPhonePermission = true;
                    activateDevice();
                }
                break;
            case 3:
            case 4:
                //首次拉起时，如有待归因，已激活走预判，否则走首次归因
                if (!launched) {
                    launched = true;
                    if (pendingAttribution) {
                        // An activated device goes to the pre-judge request. An unactivated one
                        // runs first attribution only with privacy consent; otherwise
                        // pendingAttribution stays set until onPrivacyConfirm picks it up.
                        if (ActivateState.getInstance().isActivated()) {
                            requestPreJudge();
                        } else if (privacyAgreed) {
                            requestFirstAttribution();
                        }
                    }
                    // Activation is attempted on the first launch whether or not attribution was
                    // pending; activateDevice applies its own gates.
                    activateDevice();
                }
                break;
        }
    }

    /**
     * Sends the activation request unless one is already in flight, activation already happened
     * today, or privacy, permission or launch is missing. On success it parses and reports the
     * bean, fetches IDs, lets the interceptor approve, then calls onActivateSuccess. On failure it
     * retries once, then answers pendingCallback with code 500.
     */
    public void activateDevice() {
        SdkLog.w("ygsdk", "触发 deviceActivate 调用");
        if (activating) {
            return;
        }
        // Example: activated at 23:50 and called again at 00:05 the next day, the formatted dates
        // differ, so the flag is cleared and the request goes ahead.
        if (activatedToday) {
            // 同一天内已激活过，不再重复激活
            if (isSameDay(System.currentTimeMillis(), lastActivateTime)) {
                return;
            } else {
                activatedToday = false;
            }
        }
        if (!privacyAgreed || !hasPhonePermission || !launched) {//隐私未同意或无手机状态权限或未拉起，不请求
            return;
        }
        // Set before the asynchronous request so overlapping calls return at the guard above.
        activating = true;
        ActivateRequest request = new ActivateRequest(AppEnv.application().getApplicationContext());
        request.request(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                SdkLog.d("ygsdk_USER", "再次归因接口成功 " + jsonObject);
                // Kept in a field so requestSourceAttribution can answer from it for the rest of
                // the day.
                attributionBean = BeanParser.parseBean(jsonObject);
                attributionBean.code = 200;
                //上报归因接口调用上报
                reportAttributionResult("再次归因", attributionBean.activityChannel, attributionBean.natureChannel, attributionBean.attributionType, attributionBean.attributionSuccess);
                // A non-empty sid from the ID fetch forces the bean to count as natural, whatever
                // the server said.
                IdFetcher.getInstance().fetchIds(AppEnv.application().getApplicationContext(), sid -> {
                    if (!TextUtils.isEmpty(sid)) {
                        attributionBean.natureChannel = true;
                    }
                    // With an interceptor, onActivateSuccess runs only when the interceptor calls
                    // onAllow. Until then activating stays true and pendingCallback stays
                    // unanswered.
                    if (AppEnv.sdk().getResultInterceptor() != null) {
                        AppEnv.sdk().getResultInterceptor().intercept(attributionBean, new ResultInterceptor.Callback() {
                            @Override
                            public void onAllow(AttributionBean bean, Boolean logicNature) {
                                onActivateSuccess(bean, logicNature);
                            }
                        });
                    } else {
                        onActivateSuccess(attributionBean, null);
                    }

                    // The result is reported right after it is handed to the interceptor, without
                    // waiting for onAllow.
                    AttributionReporter.reportResult(attributionBean, sid);
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                SdkLog.w("ygsdk_USER", "再次归因接口失败 " + volleyError.getMessage());
                reportAttributionError("再次归因", volleyError.getMessage());
                // Cleared before the retry below; otherwise the recursive activateDevice call
                // would stop at its own in-flight guard.
                activating = false;
                // 重试一次
                if (reattributionRetryCount == 0) {
                    reattributionRetryCount++;
                    SdkLog.w("ygsdk_USER", "设备激活归因失败重试一次");
                    activateDevice();
                } else {
                    // 回调失败结果
                    if (pendingCallback != null) {
                        // Once the single retry is used up, the waiting caller gets an empty bean
                        // with code 500.
                        AttributionBean bean = new AttributionBean();
                        bean.code = 500;
                        pendingCallback.onResult(bean);
                        pendingCallback = null;
                    }
                }
            }
        });
    }

    /**
     * Answers right away with today's bean, with the stored bean (or code -1) when offline, or
     * with code -2 after a privacy refusal. Otherwise it stores the callback and triggers the
     * flow. Only one pendingCallback exists, so a second call before the answer replaces the first
     * callback.
     */
    public void requestSourceAttribution(int type, ResultCallback callback) {
        if (activatedToday && isSameDay(System.currentTimeMillis(), lastActivateTime)) {
            callback.onResult(attributionBean);
            return;
        }
        // The offline fallback reads the bean written by saveAttributionBean; if nothing was
        // stored or parsing fails, the result gets code -1.
        if (!DeviceUtil.isNetworkConnected(AppEnv.application().getApplicationContext())) {
            AttributionBean cached = loadCachedBean();
            if (cached == null) {
                cached = new AttributionBean();
                cached.code = -1;
            }
            callback.onResult(cached);
            return;
        }
        if (attributionRejected) {
            AttributionBean result = new AttributionBean();
            result.code = -2;
            callback.onResult(result);
            return;
        }
        // Answered later by onActivateSuccess, by the activation error path or by a privacy
        // refusal. If the trigger leads to no request, the callback simply stays stored.
        pendingCallback = callback;
        postTrigger(type);
    }

    /**
     * 0点至0点10分之间按设备分散延迟激活，其余时间直接激活
     */
    public void delayActivateDevice() {
        // Nothing to schedule if activation already succeeded today.
        if (activatedToday && isSameDay(System.currentTimeMillis(), lastActivateTime)) {
            return;
        }
        // The window covers hour 0 with minute 0 through 10 inclusive, so it runs from 00:00 to
        // 00:10:59.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0) {
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            if (minute <= 10) {
                if (delayActivatePending) {
                    SdkLog.w("ygsdk", "已经有延迟激活事件");
                    return;
                }
                if (this.delayMinute == 0) {
                    // Math.abs is applied after the modulo, so a negative hash remainder such as
                    // -7 becomes 7; the offset is always between 0 and 9.
                    this.delayMinute = Math.abs(DeviceUtil.getDeviceId(AppEnv.application()).hashCode() % 10);
                }
                int second = Calendar.getInstance().get(Calendar.SECOND);
                long delay;
                // Example: with offset 7 at 00:03, the delay is (7-3)*60*1000 = 240000 ms; at
                // 00:08 the offset has passed, so the delay is 0. The seconds are logged but not
                // subtracted from the delay.
                if (delayMinute < minute) {
                    delay = 0L;
                } else {
                    delay = (delayMinute - minute) * 60L * 1000L;
                }
                SdkLog.w("ygsdk", "minute：" + minute + "，second：" + second);
                SdkLog.w("ygsdk", "开始延迟激活，延迟时间：" + delay);
                // The pending flag makes further calls inside the window return early until
                // runDelayedActivate clears it.
                mainHandler.postDelayed(() -> runDelayedActivate(), delay);
                delayActivatePending = true;
                return;
            }
        }
        // Outside the midnight window activation is attempted at once.
        activateDevice();
    }

    // 本地缓存读写
    public final AttributionBean loadCachedBean() {
        // Returns null when the stored string is missing or empty, or when fastjson throws while
        // parsing it.
        try {
            String json = cache.getString("key_source_attribution_bean");
            if (!TextUtils.isEmpty(json)) {
                return JSON.parseObject(json, AttributionBean.class);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Records a successful activation for the same-day checks in activateDevice,
     * requestSourceAttribution and delayActivateDevice.
     */
    public void markActivated() {
        activatedToday = true;
        lastActivateTime = System.currentTimeMillis();
    }

    /**
     * Consent opens the privacy gate, starts any pending first attribution if the app is already
     * launched, and tries activation. Refusal fails every queued callback and the pending callback
     * with code -2.
     */
    public void onPrivacyConfirm(boolean confirmed) {
        if (confirmed) {
            // 隐私同意后，开始发起首次归因
            privacyAgreed = true;
            // 有待归因且已拉起，发起首次归因
            if (pendingAttribution && launched) {
                // Unlike handleTriggerType, this path does not check ActivateState, so a pending
                // attribution always goes to first attribution here.
                requestFirstAttribution();
            }
            activateDevice();
        } else {
            // From now on, getAttributionInfo for an unactivated device and
            // requestSourceAttribution answer -2 immediately.
            attributionRejected = true;
            AttributionResult failResult = new AttributionResult();
            failResult.code = -2;
            notifyCallbacks(failResult);
            // 同时回调异步等待方
            AttributionBean failBean = new AttributionBean();
            failBean.code = -2;
            if (pendingCallback != null) {
                pendingCallback.onResult(failBean);
                pendingCallback = null;
            }
        }
    }

    /**
     * Stored fields are read only once. natureChannel defaults to true when absent, and
     * logicNature stays null unless its key exists, so isNatureChannel falls back to
     * natureChannel. The channel is pushed to the SDK on every call.
     */
    public void loadCache() {
        if (!cacheLoaded) {
            activityChannel = cache.getString("key_source_activity_channel");
            natureChannel = cache.getBoolean("key_source_is_nature_channel", true);
            attributionType = cache.getInt("key_source_attributionType");
            attributionSuccess = cache.getBoolean("key_source_isAttributionSuccess");
            if (cache.contains("key_source_isLogicNature")) {
                logicNature = cache.getBoolean("key_source_isLogicNature");
            }
            cacheLoaded = true;
        }
        if (!TextUtils.isEmpty(activityChannel) && AppEnv.sdk() != null) {
            AppEnv.sdk().setChannel(activityChannel);
        }
    }

    public String getActivityChannel() {
        return activityChannel;
    }

    public boolean isNatureChannel() {
        // logicNature 优先于 natureChannel
        if (logicNature != null) return logicNature;
        return natureChannel;
    }

    /**
     * Set by markAttributionRequested after first attribution or activation succeeds; false when
     * never written.
     */
    public boolean hasRequestedAttribution() {
        return cache.getBoolean("key_has_request_attribution", false);
    }

    /**
     * Checks in order: the cached result with code 200 (only when load is false and a channel is
     * cached), offline with code -1, then the activated and unactivated paths. Queued callbacks
     * are answered in one batch by notifyCallbacks.
     */
    public void getAttributionInfo(AttributionCallback callback, boolean load) {
        // 缓存中已有归因数据且不需要实时加载，直接返回缓存
        if (!load && !TextUtils.isEmpty(activityChannel)) {
            AttributionResult r = new AttributionResult();
            r.code = 200;
            r.activityChannel = activityChannel;
            r.natureChannel = natureChannel;
            r.attributionType = attributionType;
            r.attributionSuccess = attributionSuccess;
            callback.onResult(r);
            return;
        }
        if (!DeviceUtil.isNetworkConnected(AppEnv.application().getApplicationContext())) {
            AttributionResult r = new AttributionResult();
            r.code = -1;
            callback.onResult(r);
            return;
        }
        // 已激活状态
        if (ActivateState.getInstance().isActivated()) {
            // When the SDK already has a channel, the callback is queued but no request starts
            // here; it waits for the next notifyCallbacks.
            addCallback(callback);
            // The pre-judge runs immediately if the app is launched or config enables pre-judge;
            // otherwise it is deferred through pendingAttribution to the first launch trigger.
            if (!AppEnv.sdk().hasChannel()) {
                // sdk 没有设置过 channel，执行归因流程
                if (launched || PrivacyHelper.config.isPreJudgeEnabled()) {
                    // 立即执行预判
                    requestPreJudge();
                } else {
                    // sdk 未被拉起，设置 pendingAttribution
                    // 等 sdk 拉起后再执行预判
                    pendingAttribution = true;
                }
            }
            // 若 sdk 已设置 channel，不执行预判
            return;
        }
        // 未激活状态
        if (attributionRejected) {
            AttributionResult r = new AttributionResult();
            r.code = -2;
            callback.onResult(r);
            return;
        }
        // Queued before the gate check so the deferred first attribution, started by
        // handleTriggerType or onPrivacyConfirm, can answer it.
        addCallback(callback);
        if (privacyAgreed && launched) {
            requestFirstAttribution();
        } else {
            // 等待 sdk 拉起（launch=true）后再执行
            pendingAttribution = true;
            if (!privacyAgreed) {
                // Requests user info with empty listeners, so the response is ignored here.
                ServiceLocator.get(UserService.class).requestUserInfo(new Response.Listener<UserInfo>() {

                    @Override
                    public void onResponse(UserInfo userInfo) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                });
            }
        }
    }

    /**
     * Returns early without an Application. When the last activation bean lists behavior codes,
     * only listed codes are sent. For example, typeCode 3 against ["1","2"] is reported as a
     * mismatch and dropped. With no bean or an empty list, every code is sent.
     */
    public void reportBehavior(int typeCode, String param) {
        Application application = AppEnv.application();
        if (application == null) {
            return;
        }
        //类型不匹配。不会回传
        if (attributionBean != null && attributionBean.behaviorCodes != null && !attributionBean.behaviorCodes.isEmpty()) {
            if (!attributionBean.behaviorCodes.contains(String.valueOf(typeCode))) {
                SdkLog.w("ygsdk_BEHAVIOR", "业务类型code " + typeCode + " 不匹配，不触发回传");
                AttributionReporter.reportBehaviorResult(typeCode, param, true, false);
                return;
            }
        }

        // Behavior events go through PreJudgeRequest.sendBehavior.
        PreJudgeRequest request = new PreJudgeRequest(application);
        request.sendBehavior(typeCode, param);
    }

    // ==================== 内部方法 ====================

    public final void requestFirstAttribution() {
        // Guard against overlapping requests; cleared in onFirstAttributionResult, before the
        // single retry, or after the final failure.
        if (firstAttributionRunning) return;
        firstAttributionRunning = true;
        ActivateRequest request = new ActivateRequest(AppEnv.application().getApplicationContext());
        request.request(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                SdkLog.d("ygsdk_USER", "首次归因接口成功 " + jsonObject);
                AttributionBean bean = BeanParser.parseBean(jsonObject);
                bean.code = 200;
                //上报归因接口调用上报
                reportAttributionResult("首次归因", bean.activityChannel, bean.natureChannel, bean.attributionType, bean.attributionSuccess);
                IdFetcher.getInstance().fetchIds(AppEnv.application().getApplicationContext(), sid -> {
                    if (!TextUtils.isEmpty(sid)) {
                        bean.natureChannel = true;
                    }
                    // If an interceptor never calls onAllow, firstAttributionRunning stays true
                    // and later calls return at the guard.
                    if (AppEnv.sdk().getResultInterceptor() != null) {
                        AppEnv.sdk().getResultInterceptor().intercept(bean, new ResultInterceptor.Callback() {
                            @Override
                            public void onAllow(AttributionBean bean, Boolean logicNature) {
                                onFirstAttributionResult(bean, logicNature);
                            }
                        });
                    } else {
                        onFirstAttributionResult(bean, null);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                SdkLog.w("ygsdk_USER", "首次归因接口报错 " + volleyError.getMessage());
                reportAttributionError("首次归因", volleyError.getMessage());
                if (firstRetryCount == 0) {
                    SdkLog.w("ygsdk_USER", "预判归因接口报错重试一次");
                    firstRetryCount++;
                    firstAttributionRunning = false;
                    requestFirstAttribution();
                    return;
                }

                // The final failure reaches only the callbacks list, not pendingCallback.
                AttributionResult errorResult = new AttributionResult();
                errorResult.code = 500;
                notifyCallbacks(errorResult);

                firstAttributionRunning = false;
            }
        });
    }

    /**
     * Saves the bean and sets the requested flag, then updates state. shouldCache is
     * !natureChannel, so a natural result only updates memory and the SDK channel while the stored
     * fields keep older values. The bean's sourceId goes to UserService when both exist.
     */
    public final void onFirstAttributionResult(AttributionBean bean, Boolean logicNature) {
        BeanCache.getInstance().save(bean);
        markAttributionRequested();
        saveAttributionState(bean.activityChannel, bean.natureChannel, bean.attributionType, bean.attributionSuccess, !bean.natureChannel, logicNature);
        UserService userService = ServiceLocator.get(UserService.class);
        if (userService != null && bean.info != null) {
            userService.setSourceId(bean.info.sourceId);
        }
        notifyCallbacks(bean);
        firstAttributionRunning = false;
    }

    /**
     * Same single-retry and guard pattern as requestFirstAttribution, but the response is parsed
     * as an AttributionResult and goes through dispatchResult.
     */
    public final void requestPreJudge() {
        if (preJudgeRunning) return;
        preJudgeRunning = true;
        PreJudgeRequest request = new PreJudgeRequest(AppEnv.application().getApplicationContext());
        request.request(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                SdkLog.d("ygsdk_USER", "纯预判归因接口(oaid+ip+ua)成功 " + jsonObject);
                AttributionResult result = BeanParser.parseResult(jsonObject);
                result.code = 200;
                //上报归因接口调用上报
                reportAttributionResult("纯预判", result.activityChannel, result.natureChannel, result.attributionType, result.attributionSuccess);
                // When config says IDs are cached, the ID fetch is skipped and natureChannel stays
                // as the server sent it.
                if (PrivacyHelper.config.isIdCached()) {
                    dispatchResult(result);
                } else {
                    IdFetcher.getInstance().fetchIds(AppEnv.application().getApplicationContext(), sid -> {
                        if (!TextUtils.isEmpty(sid)) {
                            result.natureChannel = true;
                        }

                        dispatchResult(result);
                    });
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                SdkLog.w("ygsdk_USER", "纯预判归因接口(oaid+ip+ua)报错 " + volleyError.getMessage());

                // 上报归因接口调用上报
                reportAttributionError("纯预判", volleyError.getMessage());
                // After the one retry, failure code 500 goes to queued callbacks and the guard is
                // cleared.
                if (preJudgeRetryCount == 0) {
                    SdkLog.w("ygsdk_USER", "纯预判接口(oaid+ip+ua)报错重试一次");
                    preJudgeRetryCount++;
                    preJudgeRunning = false;
                    requestPreJudge();
                } else {
                    AttributionResult errorResult = new AttributionResult();
                    errorResult.code = 500;
                    notifyCallbacks(errorResult);
                    preJudgeRunning = false;
                }
            }
        });
    }

    /**
     * The bean passed to onAllow is ignored; only the interceptor's logicNature is combined with
     * the original pre-judge result.
     */
    public final void dispatchResult(AttributionResult result) {
        if (AppEnv.sdk().getResultInterceptor() != null) {
            AppEnv.sdk().getResultInterceptor().intercept(result, new ResultInterceptor.Callback() {
                @Override
                public void onAllow(AttributionBean bean, Boolean logicNature) {
                    onPreJudgeSuccess(result, logicNature);
                }
            });
        } else {// 回调实际归因结果
            onPreJudgeSuccess(result, null);
        }
    }

    /**
     * Persists the result (cached only when non-natural), tracks its reportData, answers queued
     * callbacks, then clears the pre-judge guard.
     */
    public final void onPreJudgeSuccess(AttributionResult result, Boolean logicNature) {
        saveAttributionState(result.activityChannel, result.natureChannel, result.attributionType, result.attributionSuccess, !result.natureChannel, logicNature);
        EventTracker.track(result.reportData);
        notifyCallbacks(result);
        preJudgeRunning = false;
    }

    /**
     * Updates the in-memory attribution, resets SdkConfig when attribution becomes successful,
     * pushes the channel to the SDK, and writes the preference store only when shouldCache is
     * true.
     */
    public final void saveAttributionState(String channel, boolean isNature, int type, boolean success, boolean shouldCache, Boolean logicNature) {
        this.activityChannel = channel;
        this.natureChannel = isNature;
        this.attributionType = type;
        // Example: stored success false, new success true, not dev mode: SdkConfig is reset. In
        // dev mode pendingRefresh is set instead, so a later successful save outside dev mode
        // performs the reset even if success was already true.
        if (success && (!this.attributionSuccess || this.pendingRefresh)) {
            if (!AppEnv.isDevMode()) {
                SdkConfig.getInstance().reset();
                this.pendingRefresh = false;
            } else {
                this.pendingRefresh = true;
            }
        }
        this.attributionSuccess = success;
        // This is overwritten even with null, which clears the in-memory override. The cached
        // value is only written when logicNature is non-null.
        this.logicNature = logicNature;

        // The SDK channel is updated even when shouldCache is false.
        if (!TextUtils.isEmpty(channel) && AppEnv.sdk() != null) {
            AppEnv.sdk().setChannel(channel);
        }

        if (shouldCache) {
            // An empty channel never overwrites a stored one, while the other fields are always
            // written when caching.
            if (!TextUtils.isEmpty(channel)) {
                cache.putString("key_source_activity_channel", channel);
            }
            cache.putBoolean("key_source_is_nature_channel", isNature);
            cache.putInt("key_source_attributionType", type);
            cache.putBoolean("key_source_isAttributionSuccess", success);
            if (logicNature != null) {
                cache.putBoolean("key_source_isLogicNature", logicNature);
            }
        }
    }

    /**
     * Clears pendingAttribution and, while a prompt is pending, sets ActivateState for a code-200
     * result that fails isValid. It then calls every queued callback once and empties the list, so
     * each registration gets exactly one result.
     */
    public final void notifyCallbacks(AttributionResult result) {
        pendingAttribution = false;
        // 检查是否需要取消预判中标记
        if (ActivateState.getInstance().isPendingPrompt()) {
            if (result.code == 200) {
                if (!result.isValid()) {
                    ActivateState.getInstance().setState(false, true);
                }
            }
        }
        // 通知所有注册的 callbacks
        if (callbacks != null) {
            for (AttributionCallback callback : callbacks) {
                callback.onResult(result);
            }
            callbacks.clear();
        }

    }

    /**
     * 非自然量渠道上报 ChannelSync。
     */
    public final void reportNonNatureChannel() {
        // Uses isNatureChannel, so a non-null logicNature decides whether the sync runs.
        if (isNatureChannel()) return;
        if (AppEnv.sdk() != null) {
            ChannelSync.create(AppEnv.sdk()).sync();
        }
    }

    /**
     * A null callback is ignored; duplicates are not filtered, so a callback added twice is called
     * twice.
     */
    public final void addCallback(AttributionCallback callback) {
        if (callback == null) return;
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }
        callbacks.add(callback);
    }

    private void runDelayedActivate() {
        // Cleared first so a later call in the midnight window can schedule again.
        delayActivatePending = false;
        activateDevice();
    }

    /**
     * Marks activation first so same-day checks pass from here on, and always caches the state. It
     * then answers pendingCallback, not the callbacks list, clears the in-flight guard, syncs a
     * non-natural channel and stores the bean asynchronously.
     */
    public final void onActivateSuccess(AttributionBean bean, Boolean logicNature) {
        markActivated();
        BeanCache.getInstance().save(bean);
        saveAttributionState(bean.activityChannel, bean.natureChannel, bean.attributionType, bean.attributionSuccess, true, logicNature);
        markAttributionRequested();
        // 更新 sourceId
        UserService userService = ServiceLocator.get(UserService.class);
        if (userService != null && bean.info != null) {
            userService.setSourceId(bean.info.sourceId);
        }
        if (pendingCallback != null) {
            pendingCallback.onResult(bean);
            pendingCallback = null;
        }
        activating = false;
        reportNonNatureChannel();
        saveAttributionBean(bean);
    }

    /**
     * A JSONException is only printed; the event is still sent with whatever fields were added
     * before it.
     */
    public final void reportAttributionResult(String interfaceName, String activityChannel, boolean natureChannel, int attributionType, boolean attributionSuccess) {
        JSONObject reportData = new JSONObject();
        try {
            reportData.put("attribution_request_interface", interfaceName);
            reportData.put("attribution_request_msg", "接口正常");
            reportData.put("attribution_request_activityChannel", activityChannel);
            reportData.put("attribution_request_isNatureChannel", natureChannel);
            reportData.put("attribution_request_attributionType", attributionType);
            reportData.put("attribution_request_isAttributionSuccess", attributionSuccess);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkLog.i("ygsdk_USER", "attribution_request_process " + reportData.toString());
        EventReporter.getInstance(AppEnv.application()).report("attribution_request_process", reportData);
    }

    /**
     * A null error message is replaced with a default text so the field is always present.
     */
    public final void reportAttributionError(String interfaceName, String requestMsg) {
        JSONObject reportData = new JSONObject();
        try {
            reportData.put("attribution_request_interface", interfaceName);
            reportData.put("attribution_request_msg", requestMsg != null ? requestMsg : "未知错误");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkLog.i("ygsdk_USER", "attribution_request_process " + reportData.toString());
        EventReporter.getInstance(AppEnv.application()).report("attribution_request_process", reportData);
    }

    public final void markAttributionRequested() {
        cache.putBoolean("key_has_request_attribution", true);
    }

    /**
     * Serializes the bean with fastjson on a background task; loadCachedBean reads it back for
     * offline answers.
     */
    public final void saveAttributionBean(AttributionBean bean) {
        ThreadUtil.runAsync(new Runnable() {

            @Override
            public void run() {
                cache.putString("key_source_attribution_bean", JSON.toJSONString(bean));
            }
        });
    }

    /**
     * Compares yyyy-MM-dd strings in the default time zone; for example, 23:59 and 00:01 the next
     * day differ. A new SimpleDateFormat is made per call because that class is not thread-safe.
     */
    public final boolean isSameDay(long time1, long time2) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String day1 = sdf.format(time1);
        String day2 = sdf.format(time2);
        return day1.equals(day2);
    }
}
