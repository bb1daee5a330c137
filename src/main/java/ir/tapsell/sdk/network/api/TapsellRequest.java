/*
 * Wraps a NetworkRequest and hands it to the RequestQueue instead of calling the network directly.
 * create fills in the request's url, body, method, type and key arrays. getReward derives the key
 * arrays from the request body and picks type 1 or 2, while updateState uses type 0 with no keys.
 * ApiClient.execute reads that type to decide which PreferenceStore updates follow the response.
 */
package ir.tapsell.sdk.network.api;

import android.content.Context;

import ir.tapsell.sdk.network.queue.NetworkRequest;
import ir.tapsell.sdk.network.queue.RequestQueue;
import ir.tapsell.sdk.network.requestmodels.RequestBody;

import java.util.HashMap;
import java.util.Map;

public class TapsellRequest {
    /**
     * Set only by create; send enqueues it as it stands.
     */
    private NetworkRequest request;

    /**
     * The key arrays are stored as given and may be null, as updateState passes them.
     */
    public static TapsellRequest create(String url, Object body, HttpClient.HttpMethod method, int type, String[] saveKeys, String[] removeKeys) {
        TapsellRequest tapsellRequest = new TapsellRequest();
        tapsellRequest.request = new NetworkRequest();
        tapsellRequest.request.setUrl(url);
        tapsellRequest.request.setBody(body);
        tapsellRequest.request.setMethod(method);
        tapsellRequest.request.setType(type);
        tapsellRequest.request.setSaveKey(saveKeys);
        tapsellRequest.request.setRemoveKey(removeKeys);
        return tapsellRequest;
    }

    public static void getReward(Context context, RequestBody body, boolean newForm) {
        // Array length follows the item list and is zero when body or items is null; a null item
        // or value leaves its slot null instead of shifting later keys down.
        String[] saveKeys = new String[body != null && body.getItems() != null ? body.getItems().size() : 0];
        if (body != null && body.getItems() != null)
            for (int i = 0; i < body.getItems().size(); i++) {
                if (body.getItems().get(i) != null && body.getItems().get(i).getValue() != null)
                    saveKeys[i] = body.getItems().get(i).getValue().toString();
            }
        // Stays null in the old form, so only newForm requests carry ids to remove.
        String[] removeKeys = null;
        if (newForm) {
            // Example: an id set of two values gives a length-2 array filled in order, while a
            // null body, id set or value list gives an empty array, not null.
            removeKeys = new String[body != null && body.getIdSet() != null && body.getIdSet().getValues() != null ? body.getIdSet().getValues().size() : 0];
            if (body != null && body.getIdSet() != null && body.getIdSet().getValues() != null)
                for (int i = 0; i < removeKeys.length; i++) {
                    if (body.getIdSet().getValues().get(i) != null)
                        removeKeys[i] = body.getIdSet().getValues().get(i).toString();
                }
        }

        // type 1 also clears the stored ids on completion, type 2 only stores the items
        TapsellRequest request = TapsellRequest.create(
                HttpClient.API_URL + "/suggestions/get-reward",
                body,
                HttpClient.HttpMethod.POST_JSON,
                newForm ? 1 : 2,
                saveKeys,
                removeKeys
        );
        request.send(context);
    }

    /**
     * Type 0 falls to the plain branch of ApiClient.execute, so the status post saves and removes
     * nothing. Example: newState 3 sends the map with newState set to 3, posted as JSON.
     */
    public static void updateState(Context context, String suggestionId, int newState) {
        Map<String, Integer> body = new HashMap<>();
        body.put("newState", newState);
        TapsellRequest request = create(ApiClient.statusUrl(suggestionId),
                body,
                HttpClient.HttpMethod.POST_JSON,
                0,
                null,
                null
        );
        request.send(context);

    }

    /**
     * Returns once the request has been handed to the queue obtained for this context. No response
     * or error reaches the caller here.
     */
    public void send(Context context) {
        RequestQueue queue = RequestQueue.getInstance(context);
        queue.enqueue(context, request);
    }


}
