/*
 * Receives one success flag when an asynchronous operation finishes.
 */
package app.hook;

public interface ResultCallback {
    void onResult(boolean ok);
}
