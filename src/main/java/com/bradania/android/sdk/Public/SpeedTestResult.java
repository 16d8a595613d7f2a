/*
 * Holds the measurements of one finished speed test as a serializable value: throughput, latency,
 * jitter, packet loss, location, per-sample series, cross-traffic figures, thread counts and cell
 * info. Instances come only from the nested Builder. Callers chain its setters, and build() then
 * copies every collected value into a fresh result, assigns a new random UUID and derives
 * serverInfo from the server. After building, a few setters (ping, packet loss, location, UUID)
 * can still adjust the result. The isValid family then checks that a server, a ping and both
 * speeds are present and non-negative.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;

import com.bradania.android.sdk.Public.Model.SCellInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Represents results of one performed test.
 * It is not possible to create the instance using the constructor;
 * use {@link Builder} instead.
 */
public class SpeedTestResult implements Serializable {

    /**
     * Fixed stream version, so stored results keep loading while the field layout stays
     * compatible; without it the JVM derives a value from the class shape, and that value changes
     * whenever members are added.
     */
    private static final long serialVersionUID = 0L;

    /**
     * build() always sets this to a fresh random UUID string, and setTestUUID can replace it
     * afterward.
     */
    private String testUUID;
    /**
     * Test time as epoch milliseconds; it stays 0 when the builder's date() is never called, and
     * getDate then returns the epoch itself.
     */
    private long dateInMillis;

    /**
     * Public fields assigned directly from the builder's setUserIP and setUserISP values, with no
     * getters of their own.
     */
    public String UserIP;
    public String UserISP;

    /**
     * Boxed so that null means not measured: hasDownloadSpeed, hasUploadSpeed and hasPing test
     * only for null, while the isXxxValid checks also reject negative values.
     */
    private Float downloadSpeed;
    private Float uploadSpeed;
    private Integer ping;
    private Integer jitter;

    /**
     * connectionType is returned by both getConnectionType and getConnectionTypeId;
     * connectionTypeHuman is a separate text copied as given.
     */
    private Integer connectionType;
    private String connectionTypeHuman;

    /**
     * build() sets this from server.printInfo() only when a server was given; otherwise it stays
     * null and hasServerInfo reports false.
     */
    private String serverInfo;

    /**
     * The builder keeps these as primitives that default to 0, so a coordinate never set reads as
     * 0 rather than null after build; only the setLocationXxx setters can make them null.
     */
    private Float locationLatitude;
    private Double locationAltitude;
    private Float locationLongitude;
    private Float locationAccuracy;
    private Float locationSpeed;

    /**
     * The server is the builder's own copy made in targetServer; length is copied unchanged from
     * the builder.
     */
    private Server server;
    private long length;

    /**
     * Each list is the builder's copy of the caller's list. build() hands over those same
     * instances, so two results built from one builder share their lists. The getters return them
     * directly, so edits by a caller change the result.
     */
    private ArrayList<Long> downloadSamples;
    private ArrayList<Long> uploadSamples;
    private ArrayList<Double> linkSpeedSamples;
    private ArrayList<Double> pingToRouterSamples;
    private ArrayList<Integer> RSSISamples;

    private ArrayList<Float> preTestPingSamples;

    private ArrayList<Integer> downloadUsedThreadSamples;
    private ArrayList<Integer> uploadUsedThreadSamples;

    /**
     * Boxed, so each cross-traffic figure is null unless the builder received it.
     */
    private Float downloadCrossTrafficSpeed;
    private Float uploadCrossTrafficSpeed;
    private Float downloadCrossTrafficTransferredMb;
    private Float uploadCrossTrafficTransferredMb;

    private String crossTrafficStatsErrors;

    private Integer downloadThreadsUsed;
    private Integer uploadThreadsUsed;

    /**
     * Primitive, so an unset transfer total reads 0.0 rather than null.
     */
    private double downloadTransferredMb;
    private double uploadTransferredMb;

    private SpeedTestOptions testOptions;

    /**
     * Only packetLoss can be changed after building; packetLossUL and packetLossDL are fixed by
     * build().
     */
    private Double packetLoss;
    private Double packetLossUL;
    private Double packetLossDL;

    /**
     * Public field copied from the builder's indoorOutdoorStatus, null when never set.
     */
    public Integer indoorOutdoorStatus;

    private String deviceInfo;
    private String cityName;

    /**
     * Holds the builder's ArrayList copy of the cell list, or null when cellInfoList was never
     * called.
     */
    private List<SCellInfo> sCellInfoList ;

    /**
     * Private, so Builder.build() is the only way to get an instance; every field holds its Java
     * default until build() fills it.
     */
    private SpeedTestResult() {
    }

    public Double getPacketLossDL() {
        return packetLossDL;
    }

    public Double getPacketLossUL() {
        return packetLossUL;
    }

    public Double getPacketLoss() {
        return packetLoss;
    }

    public void setPacketLoss(Double packetLoss) {
        this.packetLoss = packetLoss;
    }

    @Override
    public String toString() {
        // Concatenates the fields for diagnostics; sCellInfoList goes through a null check and
        // Arrays.toString, so a missing list prints as null instead of throwing.
        return "SpeedTestResult{" +
                "dateInMillis=" + dateInMillis +
                ", downloadSpeed=" + downloadSpeed +
                ", uploadSpeed=" + uploadSpeed +
                ", downloadTransferredMb=" + downloadTransferredMb +
                ", uploadTransferredMb=" + uploadTransferredMb +
                ", ping=" + ping +
                ", jitter=" + jitter +
                ", connectionType=" + connectionType +
                ", connectionTypeHuman='" + connectionTypeHuman + "'" +
                ", serverInfo='" + serverInfo + "'" +
                ", locationLatitude=" + locationLatitude +
                ", locationAltitude=" + locationAltitude +
                ", locationLongitude=" + locationLongitude +
                ", locationAccuracy=" + locationAccuracy +
                ", locationSpeed=" + locationSpeed +
                ", server=" + server +
                ", length=" + length +
                ", downloadCrossTrafficSpeed=" + downloadCrossTrafficSpeed +
                ", uploadCrossTrafficSpeed=" + uploadCrossTrafficSpeed +
                ", downloadCrossTrafficTransferredMb=" + downloadCrossTrafficTransferredMb +
                ", uploadCrossTrafficTransferredMb=" + uploadCrossTrafficTransferredMb +
                ", crossTrafficStatsErrors='" + crossTrafficStatsErrors + "'" +
                ", downloadSamples=" + downloadSamples +
                ", uploadSamples=" + uploadSamples +
                ", linkSpeedSamples=" + linkSpeedSamples +
                ", pingToRouterSamples=" + pingToRouterSamples +
                ", RSSISamples=" + RSSISamples +
                ", preTestPingSamples=" + preTestPingSamples +
                ", downloadUsedThreadSamples=" + downloadUsedThreadSamples +
                ", uploadUsedThreadSamples=" + uploadUsedThreadSamples +
                ", downloadThreadsUsed=" + downloadThreadsUsed +
                ", uploadThreadsUsed=" + uploadThreadsUsed +
                ", testOptions=" + testOptions +
                ", deviceInfo='" + deviceInfo + "'" +
                ", packetLoss=" + packetLoss +
                ", cityName='" + cityName + "'" +
                ", sCellInfoList='" + Arrays.toString(sCellInfoList == null ? null : sCellInfoList.toArray()) + "'"+
                '}';
    }

    /**
     * Sets UUID of the particular test.
     * @param uuid - UUID of the particular test
     */
    public void setTestUUID(String uuid) {
        testUUID = uuid;
    }

    /**
     * @return UUID of the test
     */
    public String getTestUUID() {
        return testUUID;
    }

    /**
     * Checks internal state of the object
     * @return true if the object is valid
     */
    public boolean isValid() {
        // Evaluates in the order server, ping, download, upload and stops at the first failure.
        // For example, a server with ping 0, download 12.5 and upload 0 gives true, while an
        // upload never set (null) gives false.
        return isServerValid() && isPingValid() && isDownloadSpeedValid() && isUploadSpeedValid();
    }

    /**
     * Checks if we have server info
     *
     * @return true if the server info is valid
     */
    public boolean isServerValid() {
        return getServer() != null;
    }

    /**
     * Checks if ping test was successful
     *
     * @return true if ping test was successful
     */
    public boolean isPingValid() {
        // Zero is accepted, so a ping of 0 is valid and -1 is not; null fails before any
        // comparison is made.
        return getPing() != null && getPing() >= 0;
    }

    /**
     * Collects values through chained setters that each return this, so they can be called in any
     * order; calling one again overwrites the earlier value. Fields never set keep Java defaults:
     * null for boxed values and lists, and 0 for location, length, date and transferred-Mb. Lists
     * and the server and options objects are copied when passed in, so the caller's instances are
     * not kept.
     */
    public static class Builder {
        private Server server;
        private long dateInMillis;
        private Float downloadSpeed;
        private Float uploadSpeed;
        private Integer ping;
        private Integer jitter;
        private Double packetLoss;
        private Double packetLossUL;
        private Double packetLossDL;
        private float latitude;
        private float longitude;
        private float accuracy;
        private float speed;
        private double altitude;
        private long length;
        private double downloadTransferredMb;
        private double uploadTransferredMb;
        private ArrayList<Long> downloadSamples;
        private ArrayList<Long> uploadSamples;
        private ArrayList<Double> linkSpeedSamples;
        private ArrayList<Double> pingToRouterSamples;
        private ArrayList<Integer> RSSISamples;
        private ArrayList<Float> preTestPingSamples;
        private ArrayList<Integer> downloadUsedThreadSamples;
        private ArrayList<Integer> uploadUsedThreadSamples;
        private Float downloadCrossTrafficSpeed;
        private Float uploadCrossTrafficSpeed;
        private Float downloadCrossTrafficTransferredMb;
        private Float uploadCrossTrafficTransferredMb;
        private String crossTrafficStatsErrors;
        private Integer uploadThreadsUsed;
        private Integer downloadThreadsUsed;
        private String userIP;
        private String userISP;
        private SpeedTestOptions testOptions;
        private String deviceInfo;
        private Integer connectionType;
        private String connectionTypeHuman;
        private Integer indoorOutdoorStatus;
        private List<SCellInfo> sCellInfoList;
        private String cityName;

        public Builder(Context context) {
        }

        public Builder indoorOutdoorStatus(Integer indoorOutdoorStatus) {
            this.indoorOutdoorStatus = indoorOutdoorStatus;
            return this;
        }

        public Builder targetServer(Server server) {
            // Stores a new Server built from the argument rather than the caller's object; the
            // built result later refers to this instance.
            this.server = new Server(server);
            return this;
        }

        public Builder date(Date date) {
            // Keeps only the epoch milliseconds; a null date throws NullPointerException here.
            this.dateInMillis = date.getTime();
            return this;
        }

        public Builder ping(Integer ping) {
            this.ping = ping;
            return this;
        }

        public Builder packetLoss(Double packetLoss) {
            this.packetLoss = packetLoss;
            return this;
        }

        public Builder packetLossUL(Double packetLossUL) {
            this.packetLossUL = packetLossUL;
            return this;
        }

        public Builder packetLossDL(Double packetLossDL) {
            this.packetLossDL = packetLossDL;
            return this;
        }

        public Builder jitter(Integer jitter) {
            this.jitter = jitter;
            return this;
        }

        /**
         * Takes a primitive float, so after one call the boxed field is non-null; a NaN speed
         * still fails isDownloadSpeedValid, since NaN >= 0 is false.
         */
        public Builder downloadSpeed(float downloadSpeed) {
            this.downloadSpeed = downloadSpeed;
            return this;
        }

        public Builder uploadSpeed(float uploadSpeed) {
            this.uploadSpeed = uploadSpeed;
            return this;
        }

        public Builder length(long length) {
            this.length = length;
            return this;
        }

        public Builder longitude(double longitude) {
            // Narrows the double to float, which near 45 degrees has a step of about 3.8e-6
            // degrees, so finer digits are rounded away; altitude below keeps full double
            // precision.
            this.longitude = (float) longitude;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = (float) latitude;
            return this;
        }

        public Builder accuracy(double accuracy) {
            this.accuracy = (float) accuracy;
            return this;
        }

        public Builder speed(float speed) {
            this.speed = speed;
            return this;
        }

        public Builder altitude(double altitude) {
            this.altitude = altitude;
            return this;
        }

        public Builder downloadTransferredMb(double downloadTransferredMb) {
            this.downloadTransferredMb = downloadTransferredMb;
            return this;
        }

        public Builder uploadTransferredMb(double uploadTransferredMb) {
            this.uploadTransferredMb = uploadTransferredMb;
            return this;
        }

        public Builder downloadSamples(ArrayList<Long> downloadSamples) {
            // Copies into a new ArrayList so later edits by the caller don't reach the builder; a
            // null argument throws NullPointerException from the ArrayList constructor, as in
            // every list setter here.
            this.downloadSamples = new ArrayList<Long>(downloadSamples);
            return this;
        }

        public Builder uploadSamples(ArrayList<Long> uploadSamples) {
            this.uploadSamples = new ArrayList<Long>(uploadSamples);
            return this;
        }

        public Builder downloadCrossTrafficSpeed(Float downloadCrossTrafficSpeed) {
            this.downloadCrossTrafficSpeed = downloadCrossTrafficSpeed;
            return this;
        }

        public Builder uploadCrossTrafficSpeed(Float uploadCrossTrafficSpeed) {
            this.uploadCrossTrafficSpeed = uploadCrossTrafficSpeed;
            return this;
        }

        public Builder downloadCrossTrafficTransferredMb(Float downloadCrossTrafficTransferredMb) {
            this.downloadCrossTrafficTransferredMb = downloadCrossTrafficTransferredMb;
            return this;
        }

        public Builder uploadCrossTrafficTransferredMb(Float uploadCrossTrafficTransferredMb) {
            this.uploadCrossTrafficTransferredMb = uploadCrossTrafficTransferredMb;
            return this;
        }

        public Builder crossTrafficStatsErrors(String errors) {
            this.crossTrafficStatsErrors = errors;
            return this;
        }

        public Builder pingToRouterSamples(ArrayList<Double> pingToRouterSamples) {
            this.pingToRouterSamples = new ArrayList<>(pingToRouterSamples);
            return this;
        }

        public Builder RSSISamples(ArrayList<Integer> RSSISamples) {
            this.RSSISamples = new ArrayList<>(RSSISamples);
            return this;
        }

        public Builder linkSpeedSamples(ArrayList<Double> linkSpeedSamples) {
            this.linkSpeedSamples = new ArrayList<>(linkSpeedSamples);
            return this;
        }

        public Builder downloadThreadsUsed(Integer downloadThreadsUsed) {
            this.downloadThreadsUsed = downloadThreadsUsed;
            return this;
        }

        public Builder uploadThreadsUsed(Integer uploadThreadsUsed) {
            this.uploadThreadsUsed = uploadThreadsUsed;
            return this;
        }

        public Builder setUserIP(String userIP) {
            this.userIP = userIP;
            return this;
        }

        public Builder setUserISP(String userISP) {
            this.userISP = userISP;
            return this;
        }

        public Builder testOptions(SpeedTestOptions testOptions) {
            // Stores a new SpeedTestOptions built from the argument, in the same way targetServer
            // copies its server.
            this.testOptions = new SpeedTestOptions(testOptions);
            return this;
        }

        /**
         * Accepts any List and copies it into an ArrayList to match the result's field type.
         */
        public Builder preTestPingSamples(List<Float> preTestPingSamples) {
            this.preTestPingSamples = new ArrayList<>(preTestPingSamples);
            return this;
        }

        public Builder uploadUsedThreadSamples(List<Integer> uploadUsedThreadSamples) {
            this.uploadUsedThreadSamples = new ArrayList<>(uploadUsedThreadSamples);
            return this;
        }

        public Builder downloadUsedThreadSamples(List<Integer> downloadUsedThreadSamples) {
            this.downloadUsedThreadSamples = new ArrayList<>(downloadUsedThreadSamples);
            return this;
        }

        public Builder deviceInfo(String deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        public Builder connectionType(Integer connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        public Builder connectionTypeHuman(String connectionTypeHuman) {
            this.connectionTypeHuman = connectionTypeHuman;
            return this;
        }

        /**
         * Copies the cell list; a result built without this call reports null from
         * getsCellInfoList.
         */
        public Builder cellInfoList(List<SCellInfo> sCellInfoList) {
            this.sCellInfoList = new ArrayList<>(sCellInfoList);
            return this;
        }

        public Builder cityName(String cityName) {
            this.cityName = cityName;
            return this;
        }

        /**
         * Each call creates a new result with its own random UUID. Building twice from one builder
         * therefore gives two distinct test IDs, but both results hold the same list instances.
         */
        public SpeedTestResult build() {
            SpeedTestResult res = new SpeedTestResult();
            res.indoorOutdoorStatus = indoorOutdoorStatus;
            // UUID.randomUUID gives a random identifier that is independent of all test data.
            res.testUUID = UUID.randomUUID().toString();
            res.UserIP = this.userIP;
            res.UserISP = this.userISP;
            res.connectionType = this.connectionType;
            res.connectionTypeHuman = this.connectionTypeHuman;
            res.downloadSpeed = this.downloadSpeed;
            res.uploadSpeed = this.uploadSpeed;
            res.ping = this.ping;
            // The primitive builder fields are autoboxed here, so the location fields are never
            // null straight after build.
            res.locationLongitude = this.longitude;
            res.locationLatitude = this.latitude;
            res.locationAltitude = this.altitude;
            res.locationAccuracy = this.accuracy;
            res.packetLoss = this.packetLoss;
            res.packetLossDL = packetLossDL;
            res.packetLossUL = packetLossUL;
            res.locationSpeed = this.speed;
            res.downloadTransferredMb = this.downloadTransferredMb;
            res.uploadTransferredMb = this.uploadTransferredMb;
            res.dateInMillis = this.dateInMillis;
            res.server = this.server;
            // Reads the builder's server copy; printInfo's text becomes serverInfo, and with no
            // server serverInfo stays null.
            if (server != null) {
                res.serverInfo = server.printInfo();
            }
            res.length = this.length;
            res.downloadSamples = this.downloadSamples;
            res.uploadSamples = this.uploadSamples;
            res.linkSpeedSamples = this.linkSpeedSamples;
            res.pingToRouterSamples = this.pingToRouterSamples;
            res.RSSISamples = this.RSSISamples;
            res.downloadCrossTrafficSpeed = this.downloadCrossTrafficSpeed;
            res.uploadCrossTrafficSpeed = this.uploadCrossTrafficSpeed;
            res.downloadCrossTrafficTransferredMb = this.downloadCrossTrafficTransferredMb;
            res.uploadCrossTrafficTransferredMb = this.uploadCrossTrafficTransferredMb;
            res.crossTrafficStatsErrors = this.crossTrafficStatsErrors;
            res.downloadThreadsUsed = downloadThreadsUsed;
            res.uploadThreadsUsed = uploadThreadsUsed;
            res.testOptions = testOptions;
            res.jitter = jitter;
            res.preTestPingSamples = preTestPingSamples;
            res.downloadUsedThreadSamples =downloadUsedThreadSamples;
            res.uploadUsedThreadSamples =uploadUsedThreadSamples;
            res.deviceInfo = deviceInfo;
            res.sCellInfoList = sCellInfoList;
            res.cityName = cityName;
            return res;
        }
    }

    /**
     * @return test date
     */
    public Date getDate() {
        // Creates a new Date on each call, so callers cannot change the stored time through the
        // returned object.
        return new Date(dateInMillis);
    }

    /**
     * @return download speed
     */
    public Float getDownloadSpeed() {
        return downloadSpeed;
    }

    /**
     * @return upload speed
     */
    public Float getUploadSpeed() {
        return uploadSpeed;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<SCellInfo> getsCellInfoList(){
        return sCellInfoList;
    }

    /**
     * Unlike the builder path, the location setters accept null and can clear a coordinate.
     */
    public void setLocationLatitude(Float locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLocationAltitude(Double locationAltitude) {
        this.locationAltitude = locationAltitude;
    }

    public void setLocationLongitude(Float locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public void setLocationAccuracy(Float locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public void setLocationSpeed(Float locationSpeed) {
        this.locationSpeed = locationSpeed;
    }

    /**
     * Returns the same value as getConnectionTypeId.
     */
    @Deprecated
    public Integer getConnectionType() {
        return this.connectionType;
    }

    public String getConnectionTypeHuman() {
        return this.connectionTypeHuman;
    }

    public Integer getConnectionTypeId() {
        return connectionType;
    }

    /**
     * @return latency
     */
    public Integer getPing() {
        return ping;
    }

    public Integer getJitter() {
        return jitter;
    }

    /**
     * Takes a primitive int, so this cannot clear ping back to null and hasPing stays true
     * afterward.
     */
    public void setPing(int ping) {
        this.ping = ping;
    }

    /**
     * Checks presence only; a ping of -1 makes hasPing true while isPingValid is false.
     */
    public boolean hasPing() {
        return ping != null;
    }

    public boolean hasDownloadSpeed() {
        return downloadSpeed != null;
    }

    public boolean hasUploadSpeed() {
        return uploadSpeed != null;
    }

    public boolean hasServerInfo() {
        // Both null and an empty string count as no server info.
        return (serverInfo != null && !serverInfo.equals(""));
    }

    public String getServerInfo() {
        return this.serverInfo;
    }

    public Server getServer() {
        return server;
    }

    public long getLength() {
        return length;
    }

    public Float getLocationLatitude() {
        return locationLatitude;
    }

    public Double getLocationAltitude() {
        return locationAltitude;
    }

    public Float getLocationLongitude() {
        return locationLongitude;
    }

    public Float getLocationAccuracy() {
        return locationAccuracy;
    }

    public Float getLocationSpeed() {
        return locationSpeed;
    }

    public double getDownloadTransferredMb() {
        return downloadTransferredMb;
    }

    public double getUploadTransferredMb() {
        return uploadTransferredMb;
    }

    public Float getDownloadCrossTrafficSpeed() {
        return downloadCrossTrafficSpeed;
    }

    public Float getUploadCrossTrafficSpeed() {
        return uploadCrossTrafficSpeed;
    }

    public Float getDownloadCrossTrafficTransferredMb() {
        return downloadCrossTrafficTransferredMb;
    }

    public Float getUploadCrossTrafficTransferredMb() {
        return uploadCrossTrafficTransferredMb;
    }

    public String getCrossTrafficStatsErrors() {
        return crossTrafficStatsErrors;
    }

    public ArrayList<Long> getDownloadSamples() {
        return downloadSamples;
    }

    public ArrayList<Long> getUploadSamples() {
        return uploadSamples;
    }

    public ArrayList<Double> getLinkSpeedSamples() {
        return linkSpeedSamples;
    }

    public ArrayList<Double> getPingToRouterSamples() {
        return pingToRouterSamples;
    }

    public ArrayList<Integer> getRSSISamples() {
        return RSSISamples;
    }

    public ArrayList<Float> getPreTestPingSamples() {
        return preTestPingSamples;
    }

    public ArrayList<Integer> getDownloadUsedThreadSamples() {
        return downloadUsedThreadSamples;
    }

    public ArrayList<Integer> getUploadUsedThreadSamples() {
        return uploadUsedThreadSamples;
    }

    public Integer getDownloadThreadsUsed() {
        return downloadThreadsUsed;
    }

    public Integer getUploadThreadsUsed() {
        return uploadThreadsUsed;
    }

    public SpeedTestOptions getTestOptions() {
        return testOptions;
    }

    public String getCityName() {
        return cityName;
    }

    /**
     * Checks if we have any download speed
     *
     * @return true if the download speed is valid
     */
    public boolean isDownloadSpeedValid() {
        // Zero counts as valid; null, negative values and NaN do not.
        return getDownloadSpeed() != null && getDownloadSpeed() >= 0;
    }

    /**
     * Checks if we have any upload speed
     *
     * @return true if the upload speed is valid
     */
    public boolean isUploadSpeedValid() {
        // Same rule as the download check: 0 passes, while null, negative values and NaN fail.
        return getUploadSpeed() != null && getUploadSpeed() >= 0;
    }
}
