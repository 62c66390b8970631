package lib.fabric.sdk.core;

/**
 * Told of a kit's result once its init task has run.
 */
public interface Callback<T> {
    /**
     * Receives what doInBackground returned, after onPostExecute has run.
     */
    void success(T result);

    /**
     * Receives the RuntimeException doInBackground threw; onPostExecute is not run in that case.
     */
    void failure(Exception exception);
}
