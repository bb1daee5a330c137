/*
 * Holds result records for ads as static nested value classes with getters and setters: a reward
 * result with completed and rewarded flags, an error result with a message, and an ad id result,
 * each tied to a zone id. Fields carry @SerializedName keys equal to their names, so Gson maps
 * them to JSON by those keys. Each constructor passes its arguments to the setters without
 * validation, so null ids are stored as given.
 */
package ir.tapsell.sdk.report;

import com.google.gson.annotations.SerializedName;

public class AdResults {
    public static class RewardResult {
        @SerializedName("adId")
        private String adId;
        @SerializedName("zoneId")
        private String zoneId;
        @SerializedName("completed")
        private boolean completed;
        @SerializedName("rewarded")
        private boolean rewarded;

        /**
         * The zone id comes first and the ad id second, even though adId is set first. Both are
         * Strings, so swapped arguments compile and end up in the wrong fields.
         */
        public RewardResult(String zoneId, String adId, boolean completed, boolean rewarded) {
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

        /**
         * Completed and rewarded are set separately, so a result can be rewarded without being
         * completed, or the other way round. Nothing in this class ties the two flags together.
         */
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

    public static class ErrorResult {
        @SerializedName("error")
        private String error;
        @SerializedName("zoneId")
        private String zoneId;


        public ErrorResult(String zoneId, String error) {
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

    public static class AdIdResult {
        @SerializedName("adId")
        private String adId;
        @SerializedName("zoneId")
        private String zoneId;

        public AdIdResult(String zoneId, String adId) {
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
}
