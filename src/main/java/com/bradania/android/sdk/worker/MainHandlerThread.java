/*
 * Runs sampling on its own looper. Start, stop and save requests are posted as messages and
 * handled one at a time on this thread, while a separate worker thread polls subscription states
 * about once a second and feeds the sample modules. Each worker pass and each save hold the
 * instance's monitor, so module data is never updated while a save reads and resets it. A save
 * gathers module data, traffic totals and device details into one JSON object, which insertToDb
 * stores as a database row and broadcasts. setContext must be called before the thread starts,
 * because onLooperPrepared uses the context to open the database and build the modules.
 */
package com.bradania.android.sdk.worker;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.probe.ActiveTimeTracker;
import com.bradania.android.sdk.core.PrivacyUtils;
import com.bradania.android.sdk.core.TrafficTracker;
import com.bradania.android.sdk.model.SampleType;
import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.encoding.LogEncoder;
import com.bradania.android.sdk.testing.TestRunner;
import com.bradania.android.sdk.utils.Analytics;
import com.bradania.android.sdk.utils.LocationHelper;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.worker.modules.ActivityModule;
import com.bradania.android.sdk.worker.modules.BatteryModule;
import com.bradania.android.sdk.worker.modules.CellModule;
import com.bradania.android.sdk.worker.modules.LocationModule;
import com.bradania.android.sdk.worker.modules.NetworkModule;
import com.bradania.android.sdk.worker.modules.PrimaryModule;
import com.bradania.android.sdk.worker.modules.SensorModule;
import com.bradania.android.sdk.worker.modules.ServiceStateModule;
import com.bradania.android.sdk.worker.modules.SignalModule;
import com.bradania.android.sdk.worker.modules.TimerModule;
import com.bradania.android.sdk.worker.modules.TrafficModule;
import com.bradania.android.sdk.worker.modules.WifiModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainHandlerThread extends HandlerThread {

    /**
     * Message codes read in handleMessage. MSG_STOP carries its stop mode in arg1, and MSG_SAVE
     * carries an optional Bundle as its data.
     */
    private final int MSG_START = 0;
    private final int MSG_STOP = 1;
    private final int MSG_SAVE = 2;

    /**
     * Stays null until onLooperPrepared has finished, so startCmd, stopCmd and saveCmd can only be
     * used once isHandlerReady returns true.
     */
    private Handler handler = null;
    private Context context;

    private static MainHandlerThread instance;
    /**
     * Set from outside through setLocation. It is passed to TrafficTracker on start, to every
     * module update and to the location module on state changes.
     */
    private Location location = null;
    private String uniqueId = null;
    private String customerTag = null;
    private String customerId = null;
    /**
     * Created by startWorkerThread and cleared by stop. A terminated instance is replaced on the
     * next start.
     */
    private Thread workerThread = null;
    /**
     * Marks the start of the current sample window. It is reset when the worker starts and after
     * every save, and written as StartTimestamp.
     */
    private long startTimestamp;

    /**
     * Holds the subscription states committed at the end of each worker pass. These are the
     * previous states that isChanged compares against.
     */
    public static List<SubscriptionState> subscriptions = new ArrayList<>();
    /**
     * Keyed by subscriptionId, it holds separate copies that are refreshed with update(context) on
     * each pass. Keeping copies means refreshing them never touches the committed entries in
     * subscriptions.
     */
    public static HashMap<Integer, SubscriptionState> subscriptionStates = new HashMap<>();
    private AppDatabase database;

    /**
     * Volatile because the worker reads it outside the monitor. While a save is running, the
     * worker waits in 50 ms steps instead of blocking on the lock.
     */
    private volatile boolean saving = false;

    // Modules
    private List<SampleModule> modules;
    private LocationModule locationModule;


    /**
     * A thread can be started only once. When the previous instance has terminated, its modules
     * are destroyed and a fresh instance replaces it. Otherwise the existing instance is returned,
     * whether or not it is running.
     */
    public static MainHandlerThread getInstance() {
        if (instance == null) {
            instance = new MainHandlerThread();
        } else if (instance.getState() == State.TERMINATED) {
            if (instance.modules != null && !instance.modules.isEmpty()) {
                for (SampleModule module : instance.modules) {
                    module.destroy();
                }
                instance.modules.clear();
            }
            instance = new MainHandlerThread();
        }
        return instance;
    }

    private MainHandlerThread() {
        super("MainHandlerThread");
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setCustomerTag(String customerTag) {
        this.customerTag = customerTag;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    @Override
    protected void onLooperPrepared() {
        // Runs on this thread before it starts looping. The database, modules and subscriptions
        // are all ready before the handler exists, so no message can be handled against half-built
        // state.
        initDatabase();
        initModules();
        loadSubscriptions();

        this.handler = new Handler(getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START:
                        startSampling();
                        break;
                    case MSG_STOP:
                        stop(msg.arg1);
                        break;
                    case MSG_SAVE:
                        save(msg.getData());
                        break;
                }
            }
        };
    }

    /**
     * Rebuilds the map from a fresh load. Each entry is stored as a copy so that later updates do
     * not change the list entry used as the previous state.
     */
    private void loadSubscriptions() {
        subscriptionStates.clear();
        subscriptions = SubscriptionState.load(context);
        for (SubscriptionState state : subscriptions) {
            subscriptionStates.put(state.subscriptionId, new SubscriptionState(state));
        }
    }

    private void initDatabase() {
        database = AppDatabase.getInstance(context);
    }

    private void initModules() {
        // Also kept in a field so it can be notified when a subscription state changes
        locationModule = new LocationModule(context);

        // Order matters here. save and sendCurrentState take the sample location from
        // modules.get(0), which is PrimaryModule. locationModule is added last, so it is also
        // updated last in each pass.
        modules = new ArrayList<>();
        modules.add(new PrimaryModule(context));
        modules.add(new ServiceStateModule(context));
        modules.add(new TrafficModule(context));
        modules.add(new NetworkModule(context));
        modules.add(new CellModule(context));
        modules.add(new ActivityModule(context));
        modules.add(new TimerModule(context));
        modules.add(new SignalModule(context));
        modules.add(new WifiModule(context));
        modules.add(new SensorModule(context));
        modules.add(new BatteryModule(context));
        modules.add(locationModule);
    }

    /**
     * Callers should check this before using the *Cmd methods, because those dereference handler
     * directly.
     */
    public boolean isHandlerReady() {
        return handler != null;
    }

    public void startCmd() {
        EDebug.log("MainHandlerThread::startCmd()");
        handler.sendEmptyMessage(MSG_START);
    }

    public void stopCmd(int mode) {
        EDebug.log("MainHandlerThread::stopCmd(): mode -> " + mode);
        Message msg = new Message();
        msg.what = MSG_STOP;
        msg.arg1 = mode;
        handler.sendMessage(msg);
    }

    public void saveCmd(Bundle bundle) {
        EDebug.log("MainHandlerThread::saveCmd()");

        Message msg = new Message();
        msg.what = MSG_SAVE;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Requests a save of every module, since a null bundle means no MODULES filter.
     */
    public void saveCurrent() {
        saveCmd(null);
    }

    public void setLocation(Location loc) {
        location = loc;
    }

    /**
     * TrafficTracker is started with the last location set, then the worker begins. The worker
     * resets the tracker again before its first pass.
     */
    private void startSampling() {
        EDebug.log("MainHandlerThread::_start()");
        TrafficTracker.getInstance().start(context, location);
        startWorkerThread();
    }

    private void startWorkerThread() {
        // Only one worker runs at a time. A second start while the worker is alive just logs and
        // returns.
        if (workerThread == null || workerThread.getState() == State.TERMINATED) {
            Bundle bundle = new Bundle();
            // Tells listeners that sampling has begun, before the worker thread exists.
            bundle.putString("state", "MHT_IN_PROGRESS");
            SdkUtils.sendStateBroadcast(context, bundle);

            workerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        TrafficTracker.getInstance().reset();
                        startTimestamp = System.currentTimeMillis();

                        // Thread.interrupted clears the interrupt flag when it reads it. Either
                        // this check or an InterruptedException from a sleep ends the loop.
                        while (!Thread.interrupted()) {
                            // The sleep happens outside the monitor, so the save that is running
                            // can finish and clear the flag.
                            if (saving) {
                                EDebug.log("MainHandlerThread::Worker locked...");
                                Thread.sleep(50);
                                continue;
                            }

                            // One pass at a time with save, which holds the same lock.
                            synchronized (MainHandlerThread.this) {
                                SubscriptionState pState, tempPState;

                                for (SubscriptionState state : subscriptions) {
                                    // Adds a tracked copy for any subscription that
                                    // loadSubscriptions did not cover, for example one added to
                                    // the list later.
                                    if (!subscriptionStates.containsKey(state.subscriptionId))
                                        subscriptionStates.put(state.subscriptionId, new SubscriptionState(state));

                                    pState = subscriptionStates.get(state.subscriptionId);
                                    pState.update(context);

                                    // The default-id check runs once per subscription in the pass.
                                    // If it reports a change, both the list and the map are
                                    // rebuilt before the comparison below.
                                    boolean isSubIdChanged = SubscriptionManager.getInstance().hasSubIdChanged(subscriptions);

                                    if (isSubIdChanged) {
                                        EDebug.log("!!! MainHandlerThread::startWorkerThread(): isSubIdChanged == true");
                                        loadSubscriptions();
                                    }

                                    // Saves as soon as one subscription differs from its committed
                                    // state, before the modules are updated in this pass. The
                                    // stored sample therefore covers only the period under the old
                                    // state. Example with two subscriptions where only the second
                                    // changed cell: the first compares equal, the second triggers
                                    // save, and break skips any further ones.
                                    if (isSubIdChanged || SubscriptionState.isChanged(context, state, pState)) {
                                        //Trigger location module update
                                        locationModule.onStateChanged(location, pState);
                                        Thread.sleep(50);

                                        EDebug.log("=== CELL ID || NT || CH NUM CHANGED " +
                                                "|| ACTIVE CONNECTION CHANGED || isSubIdChanged ===");
                                        EDebug.log("PREV STATE -> " + state.toString());
                                        EDebug.log("NEW STATE -> " + pState.toString());
                                        // Reentrant call, because save locks the same monitor this
                                        // block already holds.
                                        save(null);
                                        break;
                                    }
                                }

                                EDebug.log("---> NEW STATE UPDATED! <---");
                                // Commits the freshly updated copies back into the list, so the
                                // next pass compares against this pass's values. Entries with no
                                // tracked copy keep their old values.
                                for (SubscriptionState state : subscriptions) {
                                    tempPState = subscriptionStates.get(state.subscriptionId);
                                    if (tempPState != null) {
                                        state.copyFrom(subscriptionStates.get(state.subscriptionId));
                                        EDebug.log(state.toString());
                                    }
                                    else
                                        EDebug.log("MainHandlerThread::startWorkerThread():tempPState == null | subId: " + state.subscriptionId);
                                }

                                // Update current parameter values
                                for (SampleModule module : modules) {
                                    // Each module receives a snapshot array of the committed
                                    // states, not the live list.
                                    module.update(location, subscriptions.toArray(new SubscriptionState[0]));
                                }

                                // The debug sample is built while the monitor is held, so it
                                // reflects module values from this same pass.
                                if (SdkUtils.isDebugMode(context) || SdkUtils.isSampleLogEnabled(context))
                                    sendCurrentState();
                            }

                            // Sleeps outside the monitor, so saves from the handler thread can run
                            // between passes.
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        // Stopping thread
                    } catch (Exception e) {
                        // Any other exception also ends the worker. It is logged, and a later
                        // start creates a new worker because this one is then terminated.
                        EDebug.logThrowable(e);
                    }
                }
            });

            workerThread.start();
        } else {
            EDebug.log("MainHandlerThread::startWorkerThread(): Worker thread already in ACTIVE mode");
        }
    }

    /**
     * Builds a preview sample without resetting modules or storing anything. It is broadcast only
     * when debug mode or the sample log is on.
     */
    private void sendCurrentState() {
        try {
            EDebug.log("MainHandlerThread::sendCurrentState()");
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("Location", LocationHelper.toJson(!modules.isEmpty() ? modules.get(0).getLocation() : null));

            // Starts from the committed subscription states. Module values are then merged into
            // the matching subscription entries.
            JSONObject subscriptionJsons = new JSONObject();
            for (SubscriptionState state : subscriptions) {
                if (state != null)
                    state.putInto(subscriptionJsons);
            }

            for (SampleModule module : modules) {
                if (!module.hasValidData())
                    continue;

                try {
                    // Only module values whose top-level keys match a subscription key (the
                    // subId_<id> form that save looks up) are merged. Each field is copied into
                    // that subscription's object. Keys with no match, such as top-level module
                    // values, are left out of this preview.
                    JSONObject json = new JSONObject((String) module.getValue(0));
                    JSONArray jsonNames = json.names();

                    for (int i = 0; jsonNames != null && i < jsonNames.length(); i++) {
                        String key = jsonNames.getString(i);

                        if (subscriptionJsons.has(key)) {
                            JSONObject moduleSubs = (JSONObject) json.get(key);
                            JSONArray moduleSubsNames = moduleSubs.names();

                            if (moduleSubsNames != null)
                                for (int j = 0; j < moduleSubsNames.length(); j++) {
                                    String subKey = moduleSubsNames.getString(j);
                                    ((JSONObject) subscriptionJsons.get(key)).put(subKey, moduleSubs.get(subKey));
                                }

                        }
                    }

                } catch (JSONException e) {
                    EDebug.logThrowable(e);
                }

            }

            jsonObject.put("Subscriptions", subscriptionJsons);

            if (jsonObject.length() > 0) {
                try {
                    try {
                        // Index 0 and 1 hold total received and sent bytes, and 2 and 3 the mobile
                        // ones. Only positive counts are written, so zero counters leave their
                        // keys absent.
                        Long[] totals = TrafficTracker.getInstance().getTotals();
                        if (totals[0] > 0)
                            jsonObject.put("TotalRxBytes", totals[0]);

                        if (totals[1] > 0)
                            jsonObject.put("TotalTxBytes", totals[1]);

                        if (totals[2] > 0)
                            jsonObject.put("MobileTotalRxBytes", totals[2]);

                        if (totals[3] > 0)
                            jsonObject.put("MobileTotalTxBytes", totals[3]);
                    } catch (Exception e) {
                        EDebug.logThrowable(e);
                    }


                    try {
                        // Looked up lazily and cached in the field, so later samples skip the
                        // preference read.
                        if (uniqueId == null) {
                            uniqueId = PreferenceStore.getInstance(context.getApplicationContext()).getUniqueId();
                        }
                    } catch (Exception e) {
                        EDebug.logThrowable(e);
                    }

                    // An id that is missing or empty is reported as ERROR rather than left out.
                    if (uniqueId == null || uniqueId.isEmpty()) uniqueId = "ERROR";

                    // Unlike save, this overload is called without a location, so hiding is
                    // decided from the context alone.
                    String uniqueIdValue = PrivacyUtils.isUniqueIdHidden(context) ? "NONE" : uniqueId;

                    Integer defaultSubId = SubscriptionManager.getInstance().getDefaultSubId();
                    if (defaultSubId != null)
                        jsonObject.put("DefaultSubId", defaultSubId);

                    jsonObject.put("SDK", "4.2.215-test");
                    jsonObject.put("App", context.getPackageName() + "|" + TestRunner.getAppVersion(context));
                    jsonObject.put("UniqueID", uniqueIdValue);

                    jsonObject.put("Brand", Build.BRAND);
                    jsonObject.put("Device", Build.DEVICE);
                    jsonObject.put("Hardware", Build.HARDWARE);
                    jsonObject.put("BuildId", Build.ID);
                    jsonObject.put("Manufacturer", android.os.Build.MANUFACTURER);
                    jsonObject.put("Model", android.os.Build.MODEL);
                    jsonObject.put("OSVersion", android.os.Build.VERSION.SDK_INT + "|" + android.os
                            .Build.VERSION.RELEASE);
                    jsonObject.put("OS", SdkUtils.getOsName());
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }

                // The encoded string is what listeners receive, not the raw JSON.
                String jsonEncoded = LogEncoder.encode(jsonObject.toString());

                Bundle bundle = new Bundle();
                bundle.putString("state", "MHT_DEBUG_SAMPLE");
                bundle.putString("sample", jsonEncoded);

                SdkUtils.sendStateBroadcast(context, bundle);
            } else {
                EDebug.log("! MainHandlerThread::sendCurrentState(): EMPTY JSON!");
            }

        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
    }

    //save
    private synchronized void save(Bundle bundle) {
        try {
            EDebug.log("MainHandlerThread::_save()");
            // Synchronized with the worker's pass, so modules are not updated while they are
            // read and reset here, and two saves never overlap. save runs on the handler thread
            // (MSG_SAVE, stop) and also on the worker thread itself.
            saving = true;

            // A bundle may limit the save to modules named in its MODULES list. A null bundle, a
            // missing list or an empty list all mean every module is saved.
            HashSet<String> requestedModules = null;
            try {
                if (bundle != null && bundle.getStringArrayList("MODULES") != null) {
                    requestedModules = new HashSet<String>(bundle.getStringArrayList("MODULES"));
                    EDebug.log("MainHandlerThread::_save():BUNDLE -> " + Arrays.toString(requestedModules.toArray()));
                }
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }

            JSONObject jsonObject = new JSONObject();
            Location sampleLocation = null;

            // The sample location comes from PrimaryModule, the first module. It is read before
            // any module is reset.
            if (!modules.isEmpty()) {
                sampleLocation = modules.get(0).getLocation();
            }

            jsonObject.put("StartTimestamp", startTimestamp);
            jsonObject.put("FinishTimestamp", System.currentTimeMillis());

            jsonObject.put("Location", LocationHelper.toJson(sampleLocation));

            JSONObject subscriptionJsons = new JSONObject();

            for (SubscriptionState state : subscriptions) {
                if (state != null)
                    state.putInto(subscriptionJsons);
            }

            for (SampleModule module : modules) {
                // Modules left out of a non-empty request are reset without being written, so
                // their data is discarded. For example, a list holding only Timer writes Timer and
                // resets every other module.
                if (requestedModules != null && !requestedModules.isEmpty() && !requestedModules.contains(module.getName())) {
                    EDebug.log("MainHandlerThread::_save(): SKIP! DOESN'T EXIST IN SET -> " + module.getName());
                    module.reset();
                    continue;
                }

                if (module.hasValidData()) {
                    EDebug.log("MainHandlerThread::_save():Checking data -> " + module.getName() + " | " + module.getValue(0));
                    try {
                        // Timer values go at the top level. Every other module writes into the
                        // subscription object.
                        if (module.getName().contentEquals("Timer"))
                            module.addTo(jsonObject, false, false);
                        else
                            module.addTo(subscriptionJsons, false, false);
                    } catch (Exception e) {
                        EDebug.logThrowable(e);
                    }
                } else {
                    EDebug.log("MainHandlerThread::_save(): SKIP! INVALID DATA -> " + module.getName());
                    // Modules without valid data are not reset, so whatever they have collected
                    // carries over into the next save.
                    continue;
                }

                // Reached even when addTo threw, because that exception is caught above. A failed
                // module is still cleared.
                module.reset();
            }

            Long[] totals = TrafficTracker.getInstance().getTotals();
            Integer defaultDataSubId = SubscriptionManager.getInstance().getDefaultDataSubId();

            // Mobile byte totals (indices 2 and 3) are attached only to the default data
            // subscription's entry, and only if that entry exists.
            if (defaultDataSubId != null && subscriptionJsons.has("subId_" + defaultDataSubId)) {
                JSONObject moduleSubs = (JSONObject) subscriptionJsons.get("subId_" + defaultDataSubId);
                try {
                    if (totals[2] > 0)
                        moduleSubs.put("MobileTotalRxBytes", totals[2]);

                    if (totals[3] > 0)
                        moduleSubs.put("MobileTotalTxBytes", totals[3]);
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }
            }

            // The Subscriptions key is left out entirely when no subscription or module wrote
            // anything.
            if (subscriptionJsons.length() > 0)
                jsonObject.put("Subscriptions", subscriptionJsons);

            if (jsonObject.length() > 0) {
                try {
                    try {
                        if (totals[0] > 0)
                            jsonObject.put("TotalRxBytes", totals[0]);

                        if (totals[1] > 0)
                            jsonObject.put("TotalTxBytes", totals[1]);
                    } catch (Exception e) {
                        EDebug.logThrowable(e);
                    }

                    try {
                        if (uniqueId == null) {
                            uniqueId = PreferenceStore.getInstance(context.getApplicationContext()).getUniqueId();
                        }
                    } catch (Exception e) {
                        EDebug.logThrowable(e);
                    }

                    if (uniqueId == null || uniqueId.isEmpty()) uniqueId = "ERROR";

                    // Hiding is decided with the sample's location here, unlike the context-only
                    // check in sendCurrentState.
                    String uniqueIdValue = PrivacyUtils.isUniqueIdHidden(context, sampleLocation) ? "NONE" : uniqueId;

                    if (customerTag != null && !customerTag.isEmpty()) jsonObject.put("CustomerTag", customerTag);
                    if (customerId != null && !customerId.isEmpty())
                        jsonObject.put("CustomerID", customerId);

                    try {
                        Long value = ActiveTimeTracker.getInstance().getValue(context, "F_PM_TOTAL_ACTIVE_TIME");
                        if (value != null) {
                            // The tracked value is divided by 1000 and rounded. For example, 2500
                            // gives Math.round(2.5f) = 3, while 400 gives 0 and is omitted.
                            int totalActiveTime = Math.round(value / 1_000f);
                            if (totalActiveTime > 0)
                                jsonObject.put("TotalActiveTime", totalActiveTime);
                        }
                    } catch (Exception e) {
                        EDebug.logThrowable(e);
                    }

                    Integer phoneCount = SubscriptionManager.getInstance().getPhoneCount(context);
                    if (phoneCount != null) jsonObject.put("PhoneCount", phoneCount);

                    Integer defaultSubId = SubscriptionManager.getInstance().getDefaultSubId();
                    if (defaultSubId != null)
                        jsonObject.put("DefaultSubId", defaultSubId);

                    Integer currentDefaultDataSubId = SubscriptionManager.getInstance().getDefaultDataSubId();
                    if (currentDefaultDataSubId != null)
                        jsonObject.put("DefaultDataSubId", currentDefaultDataSubId);

                    String wifiBssid = SdkUtils.getWifiBssid(context);
                    if (wifiBssid != null && !wifiBssid.isEmpty())
                        jsonObject.put("WifiBssid", wifiBssid);

                    jsonObject.put("SDK", "4.2.215-test");
                    jsonObject.put("App", context.getPackageName() + "|" + TestRunner.getAppVersion(context));
                    jsonObject.put("UniqueID", uniqueIdValue);

                    jsonObject.put("Brand", Build.BRAND);
                    jsonObject.put("Device", Build.DEVICE);
                    jsonObject.put("Hardware", Build.HARDWARE);
                    jsonObject.put("BuildId", Build.ID);
                    jsonObject.put("Manufacturer", android.os.Build.MANUFACTURER);
                    jsonObject.put("Model", android.os.Build.MODEL);
                    jsonObject.put("OSVersion", android.os.Build.VERSION.SDK_INT + "|" + android.os
                            .Build.VERSION.RELEASE);
                    jsonObject.put("OS", SdkUtils.getOsName());
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }

                // A row is stored only when Location is present. org.json's put leaves the key
                // absent for a null value, so a null from LocationHelper.toJson means no row is
                // written.
                if (jsonObject.has("Location"))
                    insertToDb(SdkUtils.packJson(jsonObject).toString());

            } else {
                EDebug.log("! MainHandlerThread::_save(): EMPTY JSON!");
            }
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }

        // These steps run after the catch, so even a failed save starts a new window. The traffic
        // counters restart and the worker is released.
        TrafficTracker.getInstance().reset();
        startTimestamp = System.currentTimeMillis();
        saving = false;
    }

    // stop
    private void stop(int mode) {
        EDebug.log("MainHandlerThread::_stop()");
        try {
            // The interrupt is re-sent every 50 ms until the worker reaches TERMINATED. The final
            // save below therefore never overlaps a worker pass.
            if (workerThread != null) {
                workerThread.interrupt();
                while (workerThread.getState() != State.TERMINATED) {
                    EDebug.log("MainHandlerThread::_stop():: STOPPING workerThread...");
                    workerThread.interrupt();
                    Thread.sleep(50);
                }
                workerThread = null;
            }
        } catch (Exception e) {
            EDebug.logThrowable(e);
        }

        // Only mode 1 stops the traffic tracker. Any other mode leaves it running and only ends
        // the worker.
        if (mode == 1) {
            try {
                TrafficTracker.getInstance().stop();
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }
        }

        // Modules are destroyed before the final save. That save still reads and resets whatever
        // data they hold.
        for (SampleModule module : modules) {
            module.destroy();
        }

        SdkUtils.sleep(100);
        // Flushes the partial window since the last save, using all modules.
        save(null);
    }

    /**
     * Shares the monitor with save, which calls it while already holding the lock.
     */
    private synchronized void insertToDb(String jsonStr) {
        // Guards against a missing or empty payload. Nothing is stored or broadcast in that case.
        if (jsonStr == null || jsonStr.isEmpty()) {
            EDebug.log("MainHandlerThread::insertToDb: nothing to save. jsonStr.isEmpty == true");
            return;
        }

        try {
            LogEntry logEntry = new LogEntry();
            logEntry.timestamp = System.currentTimeMillis();
            logEntry.name = "logPassive";
            logEntry.data = jsonStr;

            database.logDao().insert(new LogEntry[]{logEntry});
            EDebug.log("MainHandlerThread::insertToDb - inserted to DB!");
            EDebug.log("MainHandlerThread::insertToDb: JSON -> " + logEntry.data);

            try {
                if (SdkUtils.isDebugMode(context)) {
                    // The same entry object is renamed and inserted again, so debug mode produces
                    // a second row with identical data and timestamp.
                    logEntry.name = "logPassiveDebug";
                    database.logDao().insert(new LogEntry[]{logEntry});
                }
            } catch (Exception e) {
                EDebug.logThrowable(e);
            }

            Bundle bundle = new Bundle();
            bundle.putString("state", "MHT_VALID_SAMPLE");
            // Listeners always receive MHT_VALID_SAMPLE. The JSON itself is attached only when the
            // sample log is enabled.
            if (SdkUtils.isSampleLogEnabled(context)) bundle.putString("sample", jsonStr);
            SdkUtils.sendStateBroadcast(context, bundle);

            Analytics.getInstance().logEvent(context, Analytics.EventType.LOG_PM_BACKUP_RESULT, EventState.getInstance().getEventJson(context).toString());
            Analytics.getInstance().logEvent(context, SampleType.Source.DB_LOG_PM);

        } catch (Exception e) {
            EDebug.logThrowable(e);
        }
    }

}
