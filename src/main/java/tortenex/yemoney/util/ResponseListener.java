package tortenex.yemoney.util;

/**
 * Receives the reply of an ApiTask. type is the name the request was started with; msgs[0] is
 * "0" for a reply from the server and "1" for one built from the local database.
 */
public interface ResponseListener {
    /**
     * ApiTask passes its fromCache value as the single entry of msgs.
     */
    void onResponse(String response, String type, String... msgs);
}
