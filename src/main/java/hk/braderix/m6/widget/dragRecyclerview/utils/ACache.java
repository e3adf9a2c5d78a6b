package hk.braderix.m6.widget.dragRecyclerview.utils;

import android.content.Context;

import hk.braderix.m6.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A small file cache in the app's cache dir: each key is one file holding one serialized value.
 */
public class ACache {

    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static ACache get(Context ctx) {
        File cacheDir = new File(ctx.getCacheDir(), "ACache");
        cacheDir.mkdirs();
        return new ACache(cacheDir);
    }

    /**
     * A value that cannot be written is logged and not kept.
     */
    public void put(String key, Serializable value) {
        File file = new File(cacheDir, String.valueOf(key.hashCode()));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(value);
        } catch (IOException e) {
            Logger.logException("ACache put " + key, e);
        }
    }
}
