/*
 * Holds the report records for ads in a zone: an ad id pair, an error message, or a reward outcome
 * with completed and rewarded flags. Each record turns itself into a JSON string through toJson,
 * using GsonHelper's shared Gson instance. Setters are the only accessors, so values can be
 * changed after construction and are read only when the record is serialized. JSON keys match the
 * field names through @SerializedName.
 */
package ir.tapsell.sdk.report;

import com.google.gson.annotations.SerializedName;
import ir.tapsell.sdk.utils.GsonHelper;

public class AdReports {
    public static class AdIdReport {
        @SerializedName("adId")
        private String adId;
        @SerializedName("zoneId")
        private String zoneId;

        /**
         * The arguments come as zone id, then ad id, which is the reverse of the order the setters
         * run in. Both are Strings, so a swap is not caught at compile time.
         */
        public AdIdReport(String zoneId, String adId) {
            setAdId(adId);
            setZoneId(zoneId);
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public String toJson() {
            return GsonHelper.getCustomGson().toJson(this);
        }
    }

    public static class ErrorReport {
        @SerializedName("error")
        private String error;
        @SerializedName("zoneId")
        private String zoneId;

        public ErrorReport(String zoneId, String error) {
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

    public static class RewardReport {
        @SerializedName("adId")
        private String adId;
        @SerializedName("zoneId")
        private String zoneId;
        @SerializedName("completed")
        private boolean completed;
        @SerializedName("rewarded")
        private boolean rewarded;

        /**
         * For example, new RewardReport("z1", "a7", false, false) stores both flags as false, and
         * toJson writes them under the completed and rewarded keys next to adId and zoneId.
         */
        public RewardReport(String zoneId, String adId, boolean completed, boolean rewarded) {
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
}
