/*
 * Decides, job by job, whether the device's location, network and stored history call for running
 * a job's probe commands, then runs them and records the results. initProbe validates or fetches a
 * location and loads the config, then startMainLogic walks the job-to-test-area map from
 * buildGeofenceMap, applying the frequency, test-area and ignore-area checks, and turns the
 * position into a grid cell. prepareGridTest or runGridCommands pick commands, and makeGridTest
 * runs each through TestRunner, tracks mobile MB and saves the result and position. All lasting
 * state lives in PreferenceStore; initProbe must run first, since the private steps read the
 * fields it sets.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.permission.PermissionChecker;
import com.bradania.android.sdk.model.config.AppOverride;
import com.bradania.android.sdk.model.config.AreaConfig;
import com.bradania.android.sdk.model.config.CircleGeofence;
import com.bradania.android.sdk.model.config.GridGeofence;
import com.bradania.android.sdk.model.config.IgnoreArea;
import com.bradania.android.sdk.model.config.JobConfig;
import com.bradania.android.sdk.model.config.PingCommand;
import com.bradania.android.sdk.model.config.ProbeConfig;
import com.bradania.android.sdk.model.LocationData;
import com.bradania.android.sdk.model.TestResult;
import com.bradania.android.sdk.testing.TestRequest;
import com.bradania.android.sdk.testing.TestRunner;
import com.bradania.android.sdk.utils.ConfigLoader;
import com.bradania.android.sdk.utils.LocationHelper;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of one initProbe pass (context, config, location limits, package name); nothing
 * resets it, so a later initProbe call overwrites it.
 */
public class ConfigJobHelper {

    /**
     * Set only by initContext to the application context, so holding it does not keep the caller's
     * own context alive.
     */
    private Context appContext;
    /**
     * May stay null; exit() checks before calling it.
     */
    private ExitListener exitListener;

    /**
     * Static, so it is shared by every instance and visible to other classes; initProbe sets it,
     * and saveTestResult and the geofence checks read it.
     */
    public static Location currentLocation;
    /**
     * Assigned only after ConfigLoader returns a non-null config; startMainLogic and
     * saveJobLocation read it.
     */
    private ProbeConfig probeConfig;
    /**
     * Read from PreferenceStore in initProbe and passed with locationMaxAge to
     * LocationHelper.isLocationValid to accept or reject the caller's location.
     */
    private int locationAccuracy;
    private long locationMaxAge;

    /**
     * Compared against each job's app ids in prepareGridTest; a test runs only if one of them
     * equals it exactly.
     */
    private String packageName;

    private void initContext(final Context context) {
        appContext = context.getApplicationContext();
    }

    public interface ExitListener {
        void onExit();
    }

    /**
     * Logs but still returns null before initProbe has run; only saveTestResult checks for null,
     * the other callers pass it on as is.
     */
    private Context getContext() {
        if (appContext == null) {
            EDebug.l("@@@@ ConfigJobHelper::mainContext == null");
        }
        return appContext;
    }

    /**
     * Shifts a point by meters north and east on a sphere: degrees = meters / radius *
     * degreesPerRadian, with the east shift divided by cos(lat). Example: 1000 m north adds 1000 /
     * 6378137 * 57.2958 ≈ 0.008983 degrees; at latitude 60, cos is 0.5, so 1000 m east adds ≈
     * 0.017966 degrees.
     */
    public static double[] offsetLatLon(final double lat, final double lon, final long meterFromLat, final long meterFromLon) {
        final double earthRadiusMeters = 6.378137E06;
        final double degreesPerRadian = 57.29577951308232;
        return new double[]{meterFromLat * 1.0 / earthRadiusMeters * degreesPerRadian + lat,
                lon + meterFromLon * 1.0 / earthRadiusMeters * degreesPerRadian / Math.cos(lat * Math.PI / 180.0)};
    }

    /**
     * Inverse of offsetLatLon: returns {north meters, east meters}, rounded, using the cosine of
     * lat1 for the east part. Example: a latitude change of 0.01 degrees gives 0.01 / 57.2958 *
     * 6378137 ≈ 1113 m.
     */
    public static long[] latLonDiffToMeters(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double earthRadiusMeters = 6.378137E06;
        final double degreesPerRadian = 57.29577951308232;
        final long distanceLat = Math.round((lat2 - lat1) / degreesPerRadian * earthRadiusMeters);
        final long distanceLon = Math.round((lon2 - lon1) / (degreesPerRadian / Math.cos(lat1 * Math.PI / 180.0)) * earthRadiusMeters);

        return new long[]{distanceLat, distanceLon};
    }

    /**
     * Must be set before initProbe for the early exits there to reach the listener.
     */
    public void setExitListener(final ExitListener listener) {
        exitListener = listener;
    }

    /**
     * Runs one full pass on the calling thread: location, then config, then startMainLogic; every
     * path ends in exactly one exit() call.
     */
    public void initProbe(Context context, Location location) {
        initContext(context);

        locationAccuracy = PreferenceStore.getInstance(getContext()).getLocationAccuracy();
        locationMaxAge = PreferenceStore.getInstance(getContext()).getLocationMaxAge();

        currentLocation = location;

        packageName = context.getApplicationContext().getPackageName();

        // A location that fails the stored accuracy and age limits is dropped, so a fresh one is
        // requested below.
        if (!LocationHelper.isLocationValid(currentLocation, locationAccuracy, locationMaxAge)) {
            currentLocation = null;
        }

        if (currentLocation != null) {
            EDebug.l("ConfigJobHelper::initProbe() LOCATION -> " + currentLocation);
        } else {
            currentLocation = LocationHelper.getLocation(context, 10000L);
        }

        // Without a location no geofence or grid math is possible, so the pass ends here and
        // startMainLogic never runs.
        if (currentLocation == null) {
            EDebug.l("@ ConfigJobHelper::initProbe(): Cancel NO LOCATION");
            exit();
            return;
        }

        // The config is loaded for the current location and client id; a null result ends the pass
        // the same way as a missing location.
        final ProbeConfig config = ConfigLoader.loadConfig(getContext(),
                currentLocation, SdkUtils.getClientId());

        if (config == null) {
            EDebug.l("@ ConfigJobHelper::initProbe(): config == null");
            exit();
            return;
        }

        EDebug.l("! ConfigJobHelper::initProbe(): CONFIG -> " + new Gson().toJson(config));

        probeConfig = config;

        // Only reached with both currentLocation and probeConfig non-null, which startMainLogic
        // relies on.
        startMainLogic();
    }

    /**
     * Processes each job in turn; a problem with one job only skips that job via continue, while
     * any exception aborts the remaining jobs and falls through to exit().
     */
    private void startMainLogic() {
        EDebug.l("ConfigJobHelper::startMainLogic()");

        try {
            // Maps each job id to its circles; an empty list means the job has no test areas and
            // is handled as whole-country at the isEmpty check below.
            final HashMap<String, List<CircleGeofence>> geofenceHashMap = buildGeofenceMap(probeConfig);
            for (final Map.Entry<String, List<CircleGeofence>> entry : geofenceHashMap.entrySet()) {
                final String jobId = entry.getKey();
                final List<CircleGeofence> geofences = entry.getValue();
                CircleGeofence detectedGeofence = null;

                if (geofences == null) {
                    continue;
                }

                final List<JobConfig> jobConfigs = probeConfig.getJobs();
                final JobConfig currentJob;
                // The map was built from the same job list, so a lookup fails only if the id is
                // missing; with duplicate ids the map holds one entry, and this loop takes the
                // first job with that id.
                if (jobConfigs == null || probeConfig.getJobs().isEmpty()) {
                    currentJob = null;
                } else {
                    JobConfig detectedJob = null;
                    for (final JobConfig job : probeConfig.getJobs()) {
                        if (job.getId().contentEquals(jobId)) {
                            detectedJob = job;
                            break;
                        }
                    }
                    currentJob = detectedJob;
                }

                if (currentJob == null) {
                    EDebug.l("@ConfigJobHelper::startMainLogic()::currentJob == null");
                    continue;
                }

                // The minimum gap is 3,600,000 ms divided by hourFrequency. Example: hourFrequency
                // 4 gives 900,000 ms, so a job last run 10 minutes (600,000 ms) ago is skipped.
                if (currentJob.hourFrequency != null && currentJob.hourFrequency > 0) {
                    final long timeSinceLastJob = System.currentTimeMillis() - getLastJobTime(currentJob.getId());
                    // Used only in the log line that follows.
                    final long minutes = timeSinceLastJob / (60 * 1000);
                    EDebug.l("@ConfigJobHelper::startMainLogic()::Minutes since last job=" + minutes + ", " + currentJob.getId());
                    if (timeSinceLastJob < (1000 * 60 * 60) / currentJob.hourFrequency) {
                        EDebug.l("@ConfigJobHelper::startMainLogic()::Skip job by hour frequency, currentJob=" + currentJob.getId());
                        continue;
                    }
                }

                // This check comes after the frequency check, so whole-country jobs obey
                // hourFrequency too.
                if (geofences.isEmpty()) {
                    prepareWholeCountryTest(jobId, probeConfig);
                    continue;
                }

                // Takes the first test area that contains the location; a point exactly on a
                // radius is outside.
                for (final CircleGeofence geofence : geofences) {
                    if (isInsideGeofence(geofence, currentLocation)) {
                        detectedGeofence = geofence;
                        break;
                    }
                }

                // Outside all of the job's test areas: clearJobGeofence is called for the job, and
                // nothing else is done for it.
                if (detectedGeofence == null) {
                    EDebug.l("@ ConfigJobHelper::startMainLogic():: Our location outside main geofences");
                    clearJobGeofence(jobId);
                    continue;
                }

                // The first time the device is inside a test area, the current location becomes
                // the job's grid origin; this happens before the ignore-area check, so the origin
                // can be set from inside an ignore area.
                Location startLocation = getJobStartLocation(jobId);

                if (startLocation == null) {
                    saveJobStartLocation(jobId, currentLocation);
                }

                // Ignore areas become unnamed circles; being inside any one of them skips the job
                // for this pass.
                if (currentJob.getIgnoreAreas() != null && !currentJob.getIgnoreAreas().isEmpty()) {
                    boolean inIgnoreArea = false;
                    for (final IgnoreArea area : currentJob.getIgnoreAreas()) {
                        final CircleGeofence areaGeo = new CircleGeofence("",
                                area.getLatitude(), area.getLongitude(), area.getRadius());

                        if (isInsideGeofence(areaGeo, currentLocation)) {
                            inIgnoreArea = true;
                            break;
                        }
                    }

                    if (inIgnoreArea) {
                        EDebug.l("@ ConfigJobHelper::startMainLogic():: Our location inside ignore area");
                        continue;
                    }
                }

                // Read back from PreferenceStore rather than kept from above, so the grid uses
                // whatever the store holds; if it returns nothing, the job is skipped.
                startLocation = getJobStartLocation(jobId);

                if (startLocation == null) {
                    EDebug.l("@ ConfigJobHelper::startMainLogic::startLocation == null");
                    continue;
                }

                final GridGeofence newGridGeofence = calcGridGeofence(jobId,
                        startLocation.getLatitude(), startLocation.getLongitude(),
                        currentLocation.getLatitude(), currentLocation.getLongitude(),
                        currentJob.getGridSize());

                if (newGridGeofence == null) {
                    EDebug.l("@ ConfigJobHelper::startMainLogic::newGridGeofence == null");
                    continue;
                }

                // Asks SdkUtils to schedule a config update once a grid cell exists for a job,
                // before any command is chosen.
                SdkUtils.scheduleConfigUpdate(getContext(), 120000L);
                EDebug.l("ConfigJobHelper::startMainLogic:: New Geofence: " + newGridGeofence.toString());

                // The global limit applies unless an override for this package name carries a
                // non-null limit; an override with a null limit does not end the search.
                Long mobileDataLimitMb = probeConfig.getMobileDataLimitMb();

                if (probeConfig.getAppOverrides() != null && !probeConfig.getAppOverrides().isEmpty()) {
                    final String packageName = getContext().getPackageName();
                    for (final AppOverride appListItem : probeConfig.getAppOverrides()) {
                        if (packageName.contentEquals(appListItem.getPackageName())) {
                            if (appListItem.getMobileDataLimitMb() != null) {
                                mobileDataLimitMb = appListItem.getMobileDataLimitMb();
                                break;
                            }
                        }
                    }
                }

                // The Long limit is unboxed to long here; any exception is caught below.
                prepareGridTest(currentJob, newGridGeofence, mobileDataLimitMb);
            }
        } catch (Throwable e) {
            EDebug.l(e, "@ MAIN Exception::" + e.getMessage());
        }

        // The listener is told once per pass, whatever the outcome, just as on the early returns
        // in initProbe.
        exit();
    }

    /**
     * Same flow as the test-area path, but the grid origin is used directly after it is saved,
     * with no read-back, and no config update is scheduled.
     */
    private void prepareWholeCountryTest(final String jobId, final ProbeConfig probeConfig) {
        EDebug.l("! -> ConfigJobHelper::prepareTestForWholeCountry()");

        // Only the id is passed in, so the job is looked up again; the first job with a matching
        // id wins.
        JobConfig currentJob = null;
        for (final JobConfig job : probeConfig.getJobs()) {
            if (job.getId().contentEquals(jobId)) {
                currentJob = job;
                break;
            }
        }

        if (currentJob == null) {
            EDebug.l("ConfigJobHelper::prepareTestForWholeCountry(): currentJob == null");
            return;
        }

        if (currentJob.getIgnoreAreas() != null && !currentJob.getIgnoreAreas().isEmpty()) {
            boolean inIgnoreArea = false;
            for (final IgnoreArea area : currentJob.getIgnoreAreas()) {
                final CircleGeofence areaGeo = new CircleGeofence("", area.getLatitude(),
                        area.getLongitude(), area.getRadius());

                if (isInsideGeofence(areaGeo, currentLocation)) {
                    inIgnoreArea = true;
                    break;
                }
            }

            if (inIgnoreArea) {
                EDebug.l("ConfigJobHelper::prepareTestForWholeCountry(): Our location inside ignore area");
                return;
            }
        }

        // On the first run the origin is the current location itself, so the first cell is "0:0".
        Location startLocation = getJobStartLocation(jobId);

        if (startLocation == null) {
            saveJobStartLocation(jobId, currentLocation);
            startLocation = currentLocation;
        }

        final GridGeofence newGridGeofence = calcGridGeofence(currentJob.getId(),
                startLocation.getLatitude(), startLocation.getLongitude(),
                currentLocation.getLatitude(), currentLocation.getLongitude(), currentJob.getGridSize());

        if (newGridGeofence == null) {
            EDebug.l("@ ConfigJobHelper::prepareTestForWholeCountry::newGridGeofence == null");
            return;
        }

        Long mobileDataLimitMb = probeConfig.getMobileDataLimitMb();

        if (probeConfig.getAppOverrides() != null && !probeConfig.getAppOverrides().isEmpty()) {
            final String packageName = getContext().getPackageName();
            for (final AppOverride appListItem : probeConfig.getAppOverrides()) {
                if (packageName.contentEquals(appListItem.getPackageName())) {
                    if (appListItem.getMobileDataLimitMb() != null) {
                        mobileDataLimitMb = appListItem.getMobileDataLimitMb();
                        break;
                    }
                }
            }
        }

        prepareGridTest(currentJob, newGridGeofence, mobileDataLimitMb);
    }

    /**
     * Adds one result to the stored history and prunes old entries. The config is reloaded, and
     * only jobs it lists keep their stored results, so a save drops the history of jobs no longer
     * configured.
     */
    private void saveTestResult(final TestResult testResult) {
        try {
            final Context context = getContext();
            if (context == null) {
                EDebug.l("ConfigJobHelper::checkActionList():context != null");
                return;
            }

            final ProbeConfig probeConfig = ConfigLoader.loadConfig(
                    context, currentLocation, SdkUtils.getClientId());

            if (probeConfig == null || probeConfig.getJobs() == null
                    || probeConfig.getJobs().isEmpty()) {
                EDebug.l("ConfigJobHelper::checkActionList():problem with config");
                return;
            }

            // Takes an entry only for a job with a non-empty id whose stored list exists.
            final HashMap<String, List<TestResult>> resultsByJob = new HashMap<String, List<TestResult>>();
            final Map<String, List<TestResult>> testResultsMap = getTestResults();

            long maxRetentionTime = 0;
            final String testJobId = testResult.getJobId();

            // There is no break here, so with duplicate ids the last matching job sets the
            // retention.
            JobConfig testJob = null;
            for (final JobConfig job : probeConfig.getJobs()) {
                final String jobId = job.getId();
                if (jobId.contentEquals(testJobId)) {
                    testJob = job;
                }

                if (testResultsMap != null && !jobId.isEmpty() &&
                        testResultsMap.containsKey(jobId) &&
                        testResultsMap.get(jobId) != null) {

                    resultsByJob.put(job.getId(), testResultsMap.get(jobId));
                }
            }

            // Makes sure the target job has a list even if it has no history yet.
            if (!resultsByJob.containsKey(testJobId) ||
                    resultsByJob.get(testJobId) == null) {
                resultsByJob.put(testJobId, new ArrayList<TestResult>());
            }

            if (testJob != null) {
                for (PingCommand pingCommand : testJob.getCommands()) {
                    // Retention is the longest countPeriodSeconds among the job's commands, in ms.
                    // Example: 86,400 s becomes 86,400,000 ms.
                    if (maxRetentionTime < pingCommand.getCountPeriodSeconds() * 1000L) {
                        maxRetentionTime = pingCommand.getCountPeriodSeconds() * 1000L;
                    }
                }
            }

            if (maxRetentionTime == 0) {
                // 1000 * 60 * 60 * 24 * 5 = 432,000,000 ms (five days) still fits in an int, so
                // the int product does not overflow.
                maxRetentionTime = (1000 * 60 * 60 * 24 * 5);
            }

            // The stored list must be an ArrayList for this cast; any exception here is caught
            // below, and the result is then not saved.
            ArrayList<TestResult> localTestResults = (ArrayList<TestResult>)
                    resultsByJob.get(testJobId);
            ArrayList<TestResult> keptResults = new ArrayList<TestResult>();

            for (TestResult storedResult : localTestResults) {
                // Keeps only results strictly newer than now minus the retention time.
                if (storedResult.getTimestamp() > System.currentTimeMillis() - maxRetentionTime) {
                    keptResults.add(storedResult);
                }
            }

            // New results are appended last, so each list runs from oldest to newest, which the
            // backward scan in prepareGridTest relies on.
            keptResults.add(testResult);
            resultsByJob.put(testJobId, keptResults);
            saveTestResults(resultsByJob);
        } catch (Throwable e) {
            EDebug.l(e);
        }
    }

    /**
     * Location.distanceBetween writes the distance in meters to results[0]; the strict less-than
     * puts a point on the boundary outside.
     */
    private boolean isInsideGeofence(final CircleGeofence geofence,
                                     final Location location) {
        final float[] results = new float[3];
        Location.distanceBetween(geofence.getLatitude(),
                geofence.getLongitude(), location.getLatitude(),
                location.getLongitude(), results);

        return Math.abs(results[0]) < geofence.getRadius();
    }

    /**
     * Builds circles named "jobId#index" from each job's test areas. A null area list becomes an
     * empty one, which marks the job as whole-country; a duplicate job id replaces the earlier
     * entry.
     */
    private HashMap<String, List<CircleGeofence>> buildGeofenceMap(final ProbeConfig config) {
        final HashMap<String, List<CircleGeofence>> map = new HashMap<String, List<CircleGeofence>>();
        int geofencesCount = 0;

        for (final JobConfig job : config.getJobs()) {
            final List<CircleGeofence> geofences = new ArrayList<CircleGeofence>();

            List<AreaConfig> areaConfigs = job.getTestAreas();
            if (areaConfigs == null) {
                areaConfigs = new ArrayList<AreaConfig>();
            }

            int index = 0;
            for (final AreaConfig area : areaConfigs) {
                final CircleGeofence geofence = new CircleGeofence(
                        job.getId() + "#" + index, area.getLatitude(),
                        area.getLongitude(), area.getRadius());

                geofences.add(geofence);
                EDebug.l("ConfigJobHelper::initMainJobWithTestAreas():: " +
                        geofence.toString());

                index++;
            }

            map.put(job.getId(), geofences);
            geofencesCount += areaConfigs.size();
        }

        EDebug.l("ConfigJobHelper::Main Geofences count: " + geofencesCount);
        return map;
    }

    /**
     * Checks the app id, then the SDK version, then chooses between a full run, a distance-gated
     * run and per-command limits, based on this job's history in this cell.
     */
    private void prepareGridTest(final JobConfig currentJob,
                                  final GridGeofence gridGeofence,
                                  final long mobileDataLimit) {
        if (gridGeofence == null) {
            EDebug.l("@ ConfigJobHelper::prepareGridTest()::gridGeofence == null");
            return;
        }

        if (currentJob == null) {
            EDebug.l("@ ConfigJobHelper::prepareGridTest()::currentJob == null");
            return;
        }

        // A null app id list ends here; an empty list also blocks the test, since nothing can
        // match.
        if (currentJob.getAppIds() == null) {
            EDebug.l("@ ConfigJobHelper::prepareGridTest()::AppIds list == null");
            return;
        }

        boolean isTestAllowedForThisAppId = false;

        for (final String appId : currentJob.getAppIds()) {
            if (appId == null) {
                continue;
            }

            if (appId.contentEquals(packageName)) {
                isTestAllowedForThisAppId = true;
                break;
            }
        }

        boolean isTestAllowedForThisSdkVersion = false;
        // A null or empty version list allows every version; otherwise a case-insensitive match
        // with the built-in version string is needed.
        if (currentJob.getSdkVersions() == null || currentJob.getSdkVersions().isEmpty()) {
            isTestAllowedForThisSdkVersion = true;
        } else {
            final String sdkVersion = "4.2.215-test".toUpperCase();

            EDebug.l("ConfigJobHelper::prepareGridTest(): allowed sdkVersions -> " +
                    Arrays.toString(currentJob.getSdkVersions().toArray())
                    + " | " + sdkVersion);

            for (final String supportedVersion : currentJob.getSdkVersions()) {
                if (supportedVersion.toUpperCase().contentEquals(sdkVersion)) {
                    isTestAllowedForThisSdkVersion = true;
                    break;
                }
            }
        }

        if (!isTestAllowedForThisAppId) {
            EDebug.l("@ ConfigJobHelper::prepareGridTest()::Test not allowed for this app id");
            return;
        }

        if (!isTestAllowedForThisSdkVersion) {
            EDebug.l("@ ConfigJobHelper::prepareGridTest()::Test not allowed for this sdk version");
            return;
        }

        final boolean isConnectedWifi = SdkUtils.isConnectedWifi(getContext());
        EDebug.l("ConfigJobHelper::prepareGridTest():: isConnectedWifi = " + isConnectedWifi);

        // No stored history for the job: every enabled command runs via runGridCommands, with no
        // count or interval limits.
        final Map<String, List<TestResult>> testActions = getTestResults();
        List<TestResult> testActionList = null;
        if (testActions != null) {
            testActionList = testActions.get(currentJob.getId());
        }

        // Keeps only results from the current cell; cell ids are "lat:lon" strings from
        // calcGridGeofence.
        List<TestResult> gridOnlyActionList = null;
        if (testActionList == null || testActionList.isEmpty()) {
            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:testActionList == null || testActionList.isEmpty()");
            runGridCommands(currentJob, gridGeofence, mobileDataLimit);
            return;
        } else {
            gridOnlyActionList = new ArrayList<TestResult>();

            for (final TestResult action : testActionList) {
                if (action.getCellId().contentEquals(gridGeofence.getCellId())) {
                    gridOnlyActionList.add(action);
                }
            }
        }

        // No history in this cell yet. If the last saved position is closer than gridSize meters,
        // a run needs some command's interval to have passed. The first such command starts one
        // full runGridCommands pass over every enabled command. lastTestTimestamp stays -1 for a
        // command that never ran, so it always counts as due.
        if (gridOnlyActionList != null && gridOnlyActionList.isEmpty()) {
            // The saved position is compared with the current one in meters.
            final Double[] lastPosition = getLastPosition(currentJob.getId());
            if (lastPosition != null && currentLocation != null) {
                final float[] results = new float[3];
                Location.distanceBetween(lastPosition[0], lastPosition[1],
                        currentLocation.getLatitude(), currentLocation.getLongitude(), results);

                // Example: with gridSize 500 and a move of 300 m, the device counts as not moved
                // far enough, so the interval test below decides.
                if (results[0] < currentJob.getGridSize()) {
                    EDebug.l("@ ConfigJobHelper::prepareGridTest()::distance between last and current " +
                            "position (" + results[0] + "m) less than the grid size value (" + currentJob.getGridSize() + "m)");

                    if (currentJob.getCommands() == null || currentJob.getCommands().isEmpty()) {
                        return;
                    }

                    for (final PingCommand command : currentJob.getCommands()) {
                        // Example: intervalSeconds 600 gives a limit of now minus 600,000 ms. This
                        // loop checks every command, enabled or not, against history from all
                        // cells of the job.
                        final long gridLimitTime = System.currentTimeMillis() - (command.getIntervalSeconds() * 1000L);
                        long lastTestTimestamp = -1;
                        for (final TestResult testAction : testActionList) {
                            if (testAction.getCommandId().contentEquals(command.getId())
                                    && testAction.getTimestamp() > lastTestTimestamp) {
                                lastTestTimestamp = testAction.getTimestamp();
                            }
                        }

                        if (lastTestTimestamp < gridLimitTime) {
                            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:gridOnlyActionList.isEmpty() -> lastTestTimestamp < gridLimitTime");
                            runGridCommands(currentJob, gridGeofence, mobileDataLimit);
                            break;
                        }
                    }

                    return;
                }
            }

            // Reached when no position is saved or the move is at least gridSize meters: all
            // commands run.
            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND:gridOnlyActionList.isEmpty() -> isDistanceBetweenLocationOk = true");
            runGridCommands(currentJob, gridGeofence, mobileDataLimit);
            return;
        } else {
            // The cell has history, so each enabled command is held to its own interval and count
            // limits.
            if (currentJob.getCommands() == null || currentJob.getCommands().isEmpty()) {
                EDebug.l("@ ConfigJobHelper::prepareGridTest():currentJob.getCommands() == null");
                return;
            }

            for (final PingCommand command : currentJob.getCommands()) {
                if (command == null || !command.isEnabled()) {
                    continue;
                }

                EDebug.l("ConfigJobHelper::prepareGridTest()::command -> "
                        + command.toString());

                // Example: countPeriod 86,400 s, interval 3,600 s, countLimit 3. Any result for
                // this command in this cell within the last hour skips it; otherwise it runs only
                // if fewer than 3 results fall within the last day.
                final long countPeriodStart = System.currentTimeMillis() -
                        command.getCountPeriodSeconds() * 1000L;
                final long intervalStart = System.currentTimeMillis() -
                        command.getIntervalSeconds() * 1000L;
                final long commandCountLimit = command.getCountLimit();

                long actionCommandCount = 0;
                boolean isNeedToSkip = false;

                // Scans from newest to oldest, so a recent match that forces a skip is usually
                // found early; the count may be partial only when the command is skipped anyway.
                for (int i = gridOnlyActionList.size() - 1; i >= 0; i--) {
                    final TestResult action = gridOnlyActionList.get(i);

                    if (action.getTimestamp() > intervalStart && action.getCommandId().contentEquals(command.getId())) {
                        isNeedToSkip = true;
                        EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP COMMAND: isNeedToSkip == true");
                        break;
                    }

                    if (action.getTimestamp() > countPeriodStart && action.getCommandId().contentEquals(command.getId())) {
                        actionCommandCount++;
                    }
                }

                if (isNeedToSkip) {
                    continue;
                }

                EDebug.l("ConfigJobHelper::prepareGridTest()::actionCommandCount = " + actionCommandCount);
                if (actionCommandCount < commandCountLimit) {
                    // After 30 days a new period starts: the reset time is refreshed and the
                    // used MB start again from 0.
                    if (command.getNetworkType().equalsIgnoreCase("mobile")) {
                        if ((System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30) >
                                getLastResetTime()) {
                            saveLastResetTime(System.currentTimeMillis());
                            saveUsedMb(0);
                        }

                        final float usedMb = getUsedMb();
                        EDebug.l("ConfigJobHelper::prepareGridTest()::usedMb = " + usedMb);

                        if (usedMb < mobileDataLimit &&
                                !isConnectedWifi) {
                            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND -> MOBILE");
                            makeGridTest(currentJob, command, gridGeofence);
                        } else {
                            EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
                        }
                    } else {
                        if (isConnectedWifi) {
                            EDebug.l("ConfigJobHelper::prepareGridTest()::START COMMAND -> WIFI");
                            makeGridTest(currentJob, command, gridGeofence);
                        } else {
                            EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP WIFI test with MOBILE connection");
                        }
                    }
                } else {
                    EDebug.l("ConfigJobHelper::prepareGridTest()::SKIP COMMAND:actionCommandCount >= commandCountLimit");
                }
            }
        }
    }

    /**
     * Records the current position as "lat|lon" for the job (for example "52.1|4.3") and calls
     * resetJobTimer. Saved entries are kept only for jobs in the current config.
     */
    private void saveJobLocation(final JobConfig currentJob) {
        if (probeConfig == null || currentLocation == null) {
            return;
        }

        resetJobTimer(currentJob.getId());

        final HashMap<String, String> localSavedLocations = getSavedLocations();

        if (localSavedLocations == null || localSavedLocations.isEmpty()) {
            final HashMap<String, String> locations = new HashMap<String, String>();
            locations.put(currentJob.getId(), currentLocation.getLatitude() + "|" +
                    currentLocation.getLongitude());

            saveLocations(locations);
        } else {
            final HashMap<String, String> locations = new HashMap<String, String>();

            for (final JobConfig job : probeConfig.getJobs()) {
                if (localSavedLocations.containsKey(job.getId())) {
                    locations.put(job.getId(), localSavedLocations.get(job.getId()));
                }
            }

            locations.put(currentJob.getId(), currentLocation.getLatitude() + "|" +
                    currentLocation.getLongitude());

            saveLocations(locations);
        }
    }

    /**
     * Runs one command and records it. The Wi-Fi state is checked again, since it may have changed
     * since the caller's check.
     */
    private void makeGridTest(final JobConfig currentJob,
                               final PingCommand command,
                               final GridGeofence gridGeofence) {

        if (command == null || gridGeofence == null) {
            EDebug.l("@ ConfigJobHelper::makeGridTest()::command == null || gridGeofence == null");
            return;
        }

        if (command.getNetworkType().equalsIgnoreCase("mobile") &&
                SdkUtils.isConnectedWifi(getContext())) {
            EDebug.l("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection");
            return;
        }

        // TEST LOGIC
        String settings = command.getSettings();
        // Settings must end with '|'; empty settings become "|".
        if (!settings.endsWith("|")) {
            settings = settings + "|";
        }

        final TestRequest request = new TestRequest();
        // The request is a "logc" test with port 0 and timeout 60. Its command is "PROBE|id=" plus
        // the command id, "<CMD>" and the settings.
        request.caller = "SProbeSDK-4.2.215-test";
        request.timestamp = System.currentTimeMillis() + "";
        request.command = "PROBE|id=" + command.getId() + "<CMD>" + settings;
        request.type = "logc";
        request.port = 0;
        request.timeout = 60;
        request.server = command.getServer();

        // Outdoor detection starts before and stops after the run; each step checks the permission
        // on its own.
        if (PermissionChecker.getInstance(getContext()).isOutdoorDetectionAllowed()) {
            EDebug.l("Outdoor detection: start");
            OutdoorDetector.getInstance(getContext()).start();
        }

        final String response = TestRunner.run(getContext(), request);

        if (PermissionChecker.getInstance(getContext()).isOutdoorDetectionAllowed()) {
            EDebug.l("Outdoor detection: stop");
            OutdoorDetector.getInstance(getContext()).stop();
        }

        // Usage is counted whenever the device is off Wi-Fi after the run, whatever the command's
        // type. If the 30-day window has passed, the count restarts from this run's MB alone.
        if (!SdkUtils.isConnectedWifi(getContext())) {
            if ((System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30) >
                    getLastResetTime()) {

                saveLastResetTime(System.currentTimeMillis());
                saveUsedMb(TestRunner.lastUsedMb);
            } else {
                final float oldUsedMb = getUsedMb();
                final float usedMb = TestRunner.lastUsedMb + oldUsedMb;
                EDebug.l("! ConfigJobHelper::makeGridTest(): usedMb -> " + usedMb);

                saveUsedMb(usedMb);
            }
        }

        // An empty or null response is only logged; the result is still saved below.
        if (response == null || response.isEmpty()) {
            EDebug.l("@ ConfigJobHelper::makeGridTest()::result == null or empty");
        }

        // A "|RETRY" response saves neither a result nor a position, so the command stays due and
        // a later pass can run it again.
        if (response != null && response.contains("|RETRY")) {
            EDebug.l("@ ConfigJobHelper::makeGridTest():: RETRY this task -> " + command.getId() + "<CMD>" + settings);
            return;
        }

        // The result is keyed by the grid's job id and cell id, the command id and the current
        // time.
        final TestResult newAction = new TestResult(gridGeofence.getJobId(),
                gridGeofence.getCellId(), command.getId(), System.currentTimeMillis());

        // saveTestResult reloads the config and prunes old entries; saveJobLocation then stores
        // the position used by the distance check in prepareGridTest.
        saveTestResult(newAction);
        saveJobLocation(currentJob);
    }

    /**
     * Runs each enabled command, subject only to network type and the mobile data limit, with no
     * count or interval checks.
     */
    private void runGridCommands(final JobConfig currentJob,
                                 final GridGeofence gridGeofence,
                                 final long mobileDataLimit) {
        final List<PingCommand> commandList = currentJob.getCommands();

        if (commandList == null || commandList.isEmpty()) {
            EDebug.l("@ ConfigJobHelper::makeGridTest( LIST )::commandList == null || commandList.isEmpty()");
            return;
        }

        // Wi-Fi state is read once for the loop, but makeGridTest checks it again for mobile
        // commands.
        final boolean isConnectedWifi = SdkUtils.isConnectedWifi(getContext());
        for (final PingCommand command : commandList) {
            if (!command.isEnabled()) {
                continue;
            }

            if (command.getNetworkType().equalsIgnoreCase("mobile")) {
                if ((System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30) >
                        getLastResetTime()) {
                    saveLastResetTime(System.currentTimeMillis());
                    saveUsedMb(0);
                }

                // Re-read for each command, so MB used by earlier commands in this loop counts
                // against the limit.
                final float usedMb = getUsedMb();
                EDebug.l("ConfigJobHelper::makeGridTest()::usedMb = " + usedMb);

                if (usedMb < mobileDataLimit && !isConnectedWifi) {
                    EDebug.l("ConfigJobHelper::makeGridTest()::START COMMAND -> MOBILE");
                    makeGridTest(currentJob, command, gridGeofence);
                } else {
                    EDebug.l("ConfigJobHelper::makeGridTest()::SKIP MOBILE test with WIFI connection or based on usedMB limit");
                }
            } else {
                if (isConnectedWifi) {
                    EDebug.l("ConfigJobHelper::makeGridTest()::START COMMAND -> WIFI");
                    makeGridTest(currentJob, command, gridGeofence);
                } else {
                    EDebug.l("ConfigJobHelper::makeGridTest()::SKIP WIFI test with MOBILE connection");
                }
            }
        }
    }

    /**
     * Logs, then calls the listener if one is set.
     */
    private void exit() {
        EDebug.l("!!! -> ConfigJobHelper::exit()");
        if (exitListener != null) {
            exitListener.onExit();
        }
    }

    /**
     * Splits the start-to-current offset into square cells of gridSize meters. Example: start
     * 52.0000,4.0000, current 52.0100,4.0050, gridSize 500 gives a cell size of 0.0044916 degrees;
     * 2.226 and 1.113 truncate to cell "2:1", with corner 52.0089832,4.0044916.
     */
    private GridGeofence calcGridGeofence(String jobId, double startLatitude,
                                          double startLongitude, double currentLatitude,
                                          double currentLongitude, long gridSize) {

        final double gridSizeInLatLon = gridSizeDegrees(gridSize);
        // gridSize 0 gives 0 degrees, which would divide by zero below, so no grid is returned.
        if (gridSizeInLatLon == 0) {
            EDebug.l("@ ConfigJobHelper::calcGridGeofence::gridSizeInLatLon == 0");
            return null;
        }

        // The (int) cast truncates toward zero, so offsets of -0.9 and 0.9 cells both land in
        // index 0.
        final int gridLatNumber = (int) ((currentLatitude - startLatitude) /
                gridSizeInLatLon);
        final int gridLonNumber = (int) ((currentLongitude - startLongitude) /
                gridSizeInLatLon);
        final String gridCellId = gridLatNumber + ":" + gridLonNumber;

        final double geofenceLatitude = (gridLatNumber * gridSizeInLatLon) +
                startLatitude;

        final double geofenceLongitude = (gridLonNumber * gridSizeInLatLon) +
                startLongitude;

        return new GridGeofence(jobId, geofenceLatitude,
                geofenceLongitude, gridSize, gridCellId);
    }

    /**
     * PreferenceStore wrapper methods
     */

    private void saveJobStartLocation(final String jobId, final Location location) {
        PreferenceStore.getInstance(getContext()).saveJobStartLocation(jobId, location);
    }

    /**
     * Returns null when the stored map is null, lacks the job or holds a null entry.
     */
    private Location getJobStartLocation(final String jobId) {
        final HashMap<String, LocationData> locationDataMap =
                PreferenceStore.getInstance(getContext()).getJobStartLocations();

        if (locationDataMap != null && locationDataMap.containsKey(jobId)) {
            final LocationData locationData = locationDataMap.get(jobId);
            if (locationData == null) return null;
            return locationData.toLocation();
        }

        return null;
    }

    private void clearJobGeofence(final String jobId) {
        PreferenceStore.getInstance(getContext()).clearJobGeofence(jobId);
    }

    private Map<String, List<TestResult>> getTestResults() {
        return PreferenceStore.getInstance(getContext()).getTestResults();
    }

    private void saveTestResults(final Map<String, List<TestResult>> testResults) {
        PreferenceStore.getInstance(getContext()).saveTestResults(testResults);
    }

    /**
     * Compared with the mobile data limit in MB in prepareGridTest and runGridCommands.
     */
    private float getUsedMb() {
        return PreferenceStore.getInstance(getContext()).getUsedMb();
    }

    private void saveUsedMb(final float value) {
        PreferenceStore.getInstance(getContext()).saveUsedMb(value);
    }

    /**
     * Compared with now minus 30 days, in ms, to decide when the MB count restarts.
     */
    private long getLastResetTime() {
        return PreferenceStore.getInstance(getContext()).getLastResetTime();
    }

    private void saveLastResetTime(final long value) {
        PreferenceStore.getInstance(getContext()).saveLastResetTime(value);
    }

    private Double[] getLastPosition(final String jobId) {
        return PreferenceStore.getInstance(getContext()).getLastPosition(jobId);
    }

    private HashMap<String, String> getSavedLocations() {
        return PreferenceStore.getInstance(getContext()).getSavedLocations();
    }

    private void saveLocations(final HashMap<String, String> locations) {
        PreferenceStore.getInstance(getContext()).saveLocations(locations);
    }

    private void resetJobTimer(final String jobId) {
        PreferenceStore.getInstance(getContext()).resetJobTimer(jobId);
    }

    /**
     * Subtracted from the current time in startMainLogic to apply hourFrequency.
     */
    private long getLastJobTime(final String jobId) {
        return PreferenceStore.getInstance(getContext()).getLastJobTime(jobId);
    }

    /**
     * Example: 1000 m gives 1000 / 1000.0 / 111.32 ≈ 0.008983 degrees, used for both latitude and
     * longitude in calcGridGeofence.
     */
    private double gridSizeDegrees(long gridSizeMeter) {
        return gridSizeMeter / 1000.0 / 111.32;
    }
}
