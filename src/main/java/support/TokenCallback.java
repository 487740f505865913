/*
 * Reports the server's reply text, or an error message, after the token upload.
 */
package support;

/** The outcome of sending the messaging token to the app's server. */
public interface TokenCallback {

    void onSuccess(String response);

    void onFailure(String error);
}
