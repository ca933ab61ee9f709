/*
 * Base for native-backed buffers: loading the class loads the buffer library, and each instance
 * creates its data directory if absent and derives a cache directory from it.
 */
package co.garlador.garlador;

import java.io.File;
import java.util.List;

abstract class Buffer {

    protected final File dataDir;
    protected final File cacheDir;

    static {
        System.loadLibrary("buffer");
    }

    Buffer(File dataDir) {
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        this.dataDir = dataDir;
        this.cacheDir = Platform.createCacheDir(dataDir);
    }

    protected abstract List<File> listFiles();

    native void native_push(byte[] data, String path, int dataLength);
}
