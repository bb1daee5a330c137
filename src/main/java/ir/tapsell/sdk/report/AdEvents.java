/*
 * Holds three kinds of ad event record as static nested value classes: one pairs a zone with an
 * ad, one pairs a zone with an error message, and one adds completed and rewarded flags for an ad
 * in a zone. Each field has a Gson @SerializedName key equal to its own name, so renaming a Java
 * field leaves the JSON key unchanged. Constructors only pass their arguments to the setters and
 * do not check for null or empty strings.
 */
package ir.tapsell.sdk.report;

import com.google.gson.annotations.SerializedName;

public class AdEvents {
    public static class AdIdEvent {
        @SerializedName("adId")
        private String adId;
        @SerializedName("zoneId")
        private String zoneId;

        /**
         * The zone id comes first and the ad id second. Both are Strings, so a call with the two
         * swapped still compiles and stores each id in the other field.
         */
        public AdIdEvent(String zoneId, String adId) {
            setAdId(adId);
            setZoneId(zoneId);
        }

        public String getAdId() {
            return adId;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public String getZoneId() {
            return zoneId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }
    }

    public static class ErrorEvent {
        @SerializedName("error")
        private String error;
        @SerializedName("zoneId")
        private String zoneId;


        public ErrorEvent(String zoneId, String error) {
            setError(error);
            setZoneId(zoneId);
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getZoneId() {
            return zoneId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }
    }

    public static class RewardEvent {
        @SerializedName("adId")
        private String adId;
        @SerializedName("zoneId")
        private String zoneId;
        @SerializedName("completed")
        private boolean completed;
        @SerializedName("rewarded")
        private boolean rewarded;

        /**
         * The zone id comes before the ad id here too, as in AdIdEvent. For example, new
         * RewardEvent("z1", "a7", true, false) stores zoneId "z1", adId "a7", completed true and
         * rewarded false.
         */
        public RewardEvent(String zoneId, String adId, boolean completed, boolean rewarded) {
            setAdId(adId);
            setZoneId(zoneId);
            setCompleted(completed);
            setRewarded(rewarded);
        }

        public String getZoneId() {
            return zoneId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public String getAdId() {
            return adId;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public boolean isRewarded() {
            return rewarded;
        }

        public void setRewarded(boolean rewarded) {
            this.rewarded = rewarded;
        }
    }
}
