/*
 * Wraps a kit's background initialization. execute submits one job to the given executor; the job
 * checks that the kit is enabled, runs doInBackground, then passes the result to onPostExecute and
 * the kit's callback.
 */
package lib.fabric.sdk.core;

import lib.fabric.sdk.core.services.tasks.FallbackSender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * Runs a kit's doInBackground on an executor, then its onPostExecute and callback; a kit that is
 * not enabled gets onCancelled instead.
 */
class InitTask<Result> {
    private final Kit<Result> kit;
    /**
     * Starts empty; getDependencies returns this live collection, so callers add to it directly.
     */
    private final Collection<FallbackSender> dependencies = new ArrayList<>();

    InitTask(Kit<Result> kit) {
        this.kit = kit;
    }

    Collection<FallbackSender> getDependencies() {
        return dependencies;
    }

    void execute(Executor executor, Void... params) {
        executor.execute(() -> {
            // A disabled kit gets onCancelled with null, and neither doInBackground nor the
            // callback runs.
            if (!kit.isEnabled()) {
                kit.onCancelled(null);
                return;
            }
            Result result;
            // Only a RuntimeException is caught: the callback gets failure and onPostExecute is
            // skipped. On success, onPostExecute runs before callback.success on the same executor
            // thread.
            try {
                result = kit.doInBackground();
            } catch (RuntimeException e) {
                if (kit.callback != null)
                    kit.callback.failure(e);
                return;
            }
            kit.onPostExecute(result);
            if (kit.callback != null)
                kit.callback.success(result);
        });
    }
}
