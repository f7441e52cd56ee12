/*
 * Checks that ErrorTransformer turns Chromium net error names into localized texts from the app's
 * string resources, with several names able to share one text. Any other input falls back to the
 * generic unknown-error text, followed by a colon and the raw input.
 */
package ch.ergon.easyapp.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import ch.ergon.easyapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorTransformerTest {

    /**
     * Expected texts come from the same Robolectric application context the transformer is given,
     * so the checks compare against the current resource values rather than fixed wording.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ErrorTransformer transformer = new ErrorTransformer(context);

    @Test
    public void chromeErrorNamesMapToTheirTexts() {
        assertEquals(context.getString(R.string.err_connection_refused), transformer.transform("net::ERR_CONNECTION_REFUSED"));
        assertEquals(context.getString(R.string.err_connection_timed_out), transformer.transform("net::ERR_CONNECTION_TIMED_OUT"));
        assertEquals(context.getString(R.string.err_internet_disconnected), transformer.transform("net::ERR_INTERNET_DISCONNECTED"));
        assertEquals(context.getString(R.string.err_ssl_problem), transformer.transform("net::ERR_BAD_SSL_CLIENT_AUTH_CERT"));
        // Unreachable address, empty response and unresolved name all collapse to one
        // server-unreachable text.
        assertEquals(context.getString(R.string.err_server_unreachable), transformer.transform("net::ERR_ADDRESS_UNREACHABLE"));
        assertEquals(context.getString(R.string.err_server_unreachable), transformer.transform("net::ERR_EMPTY_RESPONSE"));
        assertEquals(context.getString(R.string.err_server_unreachable), transformer.transform("net::ERR_NAME_NOT_RESOLVED"));
        // An unrecognized string is appended after ": ", so "Not Found" yields the unknown-error
        // text, then ": Not Found".
        assertEquals(context.getString(R.string.err_unknown_error) + ": Not Found", transformer.transform("Not Found"));
        // A null description is not rejected; it appears as the word null after the colon.
        assertEquals(context.getString(R.string.err_unknown_error) + ": null", transformer.transform(null));
    }
}
