/*
 * Gson-read server answer; getToken is null when the token key is absent.
 */
package ir.tapsell.sdk.network.model;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
