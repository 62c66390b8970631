package lib.fabric.sdk.core;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * A kit's context, for the kit of the given identifier: its files live under the kit's own path
 * inside the app's files folder.
 */
class FileStore extends ContextWrapper {
    private final String path;

    FileStore(Context base, String identifier, String path) {
        super(base);
        this.path = path;
    }

    @Override
    public File getFilesDir() {
        // For example, path "kit" gives "kit" inside the app's files folder. The folder is made on
        // every call, and one that already exists is fine.
        File dir = new File(super.getFilesDir(), path);
        dir.mkdirs();
        return dir;
    }
}
