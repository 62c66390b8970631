package lib.fabric.sdk.core;

import android.content.Context;

import lib.fabric.sdk.core.services.common.IdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Starts kits: they are sorted by their Requires dependencies, then taken so that each comes after
 * every kit it requires; each is initialized and its init task runs on this Fabric's executor.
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
        List<Kit> remaining = new ArrayList<>(Arrays.asList(kits));
        // This order decides which kit is taken when several are free to go next.
        Collections.sort(remaining);
        List<Kit> sorted = new ArrayList<>();
        while (!remaining.isEmpty()) {
            Kit next = remaining.get(0);
            // Takes the first kit that requires none of those still remaining; if every remaining
            // kit requires another, the first is taken anyway, so the loop always ends.
            for (Kit kit : remaining) {
                if (!requiresAny(kit, remaining)) {
                    next = kit;
                    break;
                }
            }
            remaining.remove(next);
            sorted.add(next);
        }
        // Kits are set up one after another in the order computed above.
        for (Kit kit : sorted) {
            kit.initialize(context, this, callback, idManager);
            kit.init();
        }
        return sorted;
    }

    private static boolean requiresAny(Kit kit, List<Kit> others) {
        for (Kit other : others) {
            // A kit is not counted as requiring itself.
            if (other != kit && kit.requiresKit(other)) {
                return true;
            }
        }
        return false;
    }
}
