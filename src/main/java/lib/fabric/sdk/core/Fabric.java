package lib.fabric.sdk.core;

import android.content.Context;

import lib.fabric.sdk.core.services.common.IdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Starts kits: they are sorted by their Requires dependencies, then each is initialized and its
 * init task runs on this Fabric's executor.
 */
public class Fabric {
    private final ExecutorService executorService;

    public Fabric(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    @SuppressWarnings("unchecked")
    public List<Kit> start(Context context, IdManager idManager, Callback callback, Kit... kits) {
        List<Kit> sorted = new ArrayList<>(Arrays.asList(kits));
        Collections.sort(sorted);
        for (Kit kit : sorted) {
            kit.initialize(context, this, callback, idManager);
            kit.init();
        }
        return sorted;
    }
}
