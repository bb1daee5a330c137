/*
 * Holds status records for ads in a zone as static nested value classes: an ad id status, an error
 * status with a message, and a reward status with completed and rewarded flags. Every field has a
 * @SerializedName key equal to its own name, which lets Gson map JSON keys to fields. All
 * accessors are plain getters and setters, so a status can be changed after it is built.
 */
package ir.tapsell.sdk.report;

import com.google.gson.annotations.SerializedName;

public class AdStatuses {
    public static class AdIdStatus {
        @SerializedName("adId")
        private String adId;
        @SerializedName("zoneId")
        private String zoneId;

        /**
         * Takes the zone id first, then the ad id. Both are Strings, so the compiler does not
         * catch a swapped call.
         */
        public AdIdStatus(String zoneId, String adId) {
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

    public static class ErrorStatus {
        @SerializedName("error")
        private String error;
        @SerializedName("zoneId")
        private String zoneId;


        /**
         * Takes the zone id first, then the error text. A null for either is stored without a
         * check.
         */
        public ErrorStatus(String zoneId, String error) {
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

    public static class RewardStatus {
        @SerializedName("adId")
        private String adId;
        @SerializedName("zoneId")
        private String zoneId;
        @SerializedName("completed")
        private boolean completed;
        @SerializedName("rewarded")
        private boolean rewarded;

        /**
         * For example, new RewardStatus("z1", "a7", true, true) gives getZoneId() "z1", getAdId()
         * "a7", isCompleted() true and isRewarded() true.
         */
        public RewardStatus(String zoneId, String adId, boolean completed, boolean rewarded) {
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
