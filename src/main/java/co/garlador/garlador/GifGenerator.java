/*
 * Java front for the native gifgenerator library, loaded when the class loads. Each public method
 * passes its arguments unchanged to a native call, and persist returns the native boolean.
 */
package co.garlador.garlador;

class GifGenerator {

    static {
        System.loadLibrary("gifgenerator");
    }

    public void initialize(int width, int height, String path) {
        native_initializeGif(width, height, path);
    }

    public void addFrame(byte[] frame, int width, int height, int delay) {
        native_addGifFrame(frame, width, height, delay);
    }

    public boolean persist() {
        return native_persistGif();
    }

    /**
     * The Java object has no fields, so any state kept between these calls lives on the native
     * side.
     */
    private native void native_initializeGif(int width, int height, String path);
    private native void native_addGifFrame(byte[] frame, int width, int height, int delay);
    private native boolean native_persistGif();

}
