/*
 * Plain Gson model of one queued request: Gson writes and reads the fields by their annotated
 * names, so changing a SerializedName value stops requests already stored in the queue file from
 * reading back fully.
 */
package ir.tapsell.sdk.network.queue;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.network.api.HttpClient;

import java.util.Map;

/**
 * A request as RequestQueue keeps it in its file. The save key is stored and the remove key
 * removed in PreferenceStore once a request of type 1 or 2 succeeds.
 */
public class NetworkRequest {
    @SerializedName("url")
    private String url;
    @SerializedName("headers")
    private Map<String, String> headers;
    /**
     * Declared as Object, so Gson writes whatever body was set, but reading it back from the file
     * gives Gson's generic maps and lists rather than the original class.
     */
    @SerializedName("body")
    private Object body;
    @SerializedName("method")
    private HttpClient.HttpMethod method;
    @SerializedName("type")
    private int type;
    /**
     * A stored request without this key stays true, since Gson builds the object through the
     * implicit no-arg constructor; with no setter, only stored JSON can make it false.
     */
    @SerializedName("withToken")
    private boolean withToken = true;
    @SerializedName("saveKey")
    private String[] saveKey;
    @SerializedName("removeKey")
    private String[] removeKey;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * No setter exists, so headers come only from stored JSON and may be null.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public HttpClient.HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpClient.HttpMethod method) {
        this.method = method;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isWithToken() {
        return withToken;
    }

    public String[] getSaveKey() {
        return saveKey;
    }

    public void setSaveKey(String[] saveKey) {
        this.saveKey = saveKey;
    }

    public String[] getRemoveKey() {
        return removeKey;
    }

    public void setRemoveKey(String[] removeKey) {
        this.removeKey = removeKey;
    }
}
