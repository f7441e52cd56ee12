/*
 * Turns a network error description into a localized message from string resources. Known Chromium
 * net error names map to specific messages. Any other "net::ERR_" name maps to the
 * unreachable-server message, and all remaining input falls back to a generic message that
 * includes the raw text.
 */
package ch.ergon.easyapp.util;

import android.content.Context;

import ch.ergon.easyapp.R;

public class ErrorTransformer {

    private static final String CHROME_CONNECTION_REFUSED = "net::ERR_CONNECTION_REFUSED";
    private static final String CHROME_CONNECTION_TIMED_OUT = "net::ERR_CONNECTION_TIMED_OUT";
    private static final String CHROME_INTERNET_DISCONNECTED = "net::ERR_INTERNET_DISCONNECTED";
    private static final String CHROME_BAD_SSL_CLIENT_AUTH_CERT = "net::ERR_BAD_SSL_CLIENT_AUTH_CERT";
    private static final String CHROME_ADDRESS_UNREACHABLE = "net::ERR_ADDRESS_UNREACHABLE";
    private static final String CHROME_EMPTY_RESPONSE = "net::ERR_EMPTY_RESPONSE";
    private static final String CHROME_NETWORK_ERROR_PREFIX = "net::ERR_";

    private final Context context;

    public ErrorTransformer(Context context) {
        this.context = context;
    }

    /**
     * The checks run in order. For example, "net::ERR_NAME_NOT_RESOLVED" matches no exact name but
     * does match the prefix, so it returns err_server_unreachable. "Not Found" matches neither, so
     * it returns the unknown-error text followed by ": Not Found".
     */
    public String transform(String errorName) {
        if (CHROME_CONNECTION_REFUSED.equals(errorName)) {
            return context.getString(R.string.err_connection_refused);
        } else if (CHROME_CONNECTION_TIMED_OUT.equals(errorName)) {
            return context.getString(R.string.err_connection_timed_out);
        } else if (CHROME_INTERNET_DISCONNECTED.equals(errorName)) {
            return context.getString(R.string.err_internet_disconnected);
        } else if (CHROME_BAD_SSL_CLIENT_AUTH_CERT.equals(errorName)) {
            return context.getString(R.string.err_ssl_problem);
        } else if (CHROME_ADDRESS_UNREACHABLE.equals(errorName)) {
            // Unreachable addresses, empty responses and the generic prefix below all share one
            // message.
            return context.getString(R.string.err_server_unreachable);
        } else if (CHROME_EMPTY_RESPONSE.equals(errorName)) {
            return context.getString(R.string.err_server_unreachable);
        } else if (errorName != null && errorName.startsWith(CHROME_NETWORK_ERROR_PREFIX)) {
            return context.getString(R.string.err_server_unreachable);
        }
        // A null name reaches this line and is appended as "null".
        return context.getString(R.string.err_unknown_error) + ": " + errorName;
    }
}
