/*
 * Builds the JSON bodies for ad messages. Each nested class holds a zone id and, where needed, an
 * ad id, an error string or the completed and rewarded flags, and turns itself into a string
 * through toJson. The classes have setters but no getters, so their state is read only by Gson's
 * reflection when toJson runs. Every @SerializedName key equals its field name, so a Java field
 * can be renamed without changing the output key.
 */
package ir.tapsell.sdk.report;

import com.google.gson.annotations.SerializedName;
import ir.tapsell.sdk.utils.GsonHelper;

public class AdPayloads {
    public static class AdIdPayload {
        @SerializedName("adId")
        private String adId;
        @SerializedName("zoneId")
        private String zoneId;

        /**
         * The zone id comes first, then the ad id. Swapping the two Strings still compiles but
         * writes each value under the other key.
         */
        public AdIdPayload(String zoneId, String adId) {
            setAdId(adId);
            setZoneId(zoneId);
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        /**
         * Serializes with the shared Gson instance from GsonHelper, so the way nulls and other
         * options are written follows that instance's configuration, not this class.
         */
        public String toJson() {
            return GsonHelper.getCustomGson().toJson(this);
        }
    }

    public static class ErrorPayload {
        @SerializedName("error")
        private String error;
        @SerializedName("zoneId")
        private String zoneId;

        public ErrorPayload(String zoneId, String error) {
            setError(error);
            setZoneId(zoneId);
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public String toJson() {
            return GsonHelper.getCustomGson().toJson(this);
        }
    }

    public static class RewardPayload {
        @SerializedName("adId")
        private String adId;
        @SerializedName("zoneId")
        private String zoneId;
        @SerializedName("completed")
        private boolean completed;
        @SerializedName("rewarded")
        private boolean rewarded;

        public RewardPayload(String zoneId, String adId, boolean completed, boolean rewarded) {
            setAdId(adId);
            setZoneId(zoneId);
            setCompleted(completed);
            setRewarded(rewarded);
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public void setRewarded(boolean rewarded) {
            this.rewarded = rewarded;
        }

        public String toJson() {
            return GsonHelper.getCustomGson().toJson(this);
        }
    }

    /**
     * The only payload here that carries a zone id alone, with no ad id.
     */
    public static class ZoneIdPayload {
        @SerializedName("zoneId")
        private String zoneId;

        public ZoneIdPayload(String zoneId) {
            setZoneId(zoneId);
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public String toJson() {
            return GsonHelper.getCustomGson().toJson(this);
        }
    }

}
