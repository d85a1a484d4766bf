/*
 * Java bindings to the native android-lame library, which is loaded when the class is first
 * initialized. The native methods take encoder settings and PCM buffers, and write encoded bytes
 * into arrays the caller supplies.
 */
package edu.zalnefen.cnse.android.lame;

public class Lame {

	static {
        System.loadLibrary("android-lame");
    }

    public static native void init(int inSamplerate, int outChannel,
                                   int outSamplerate, int outBitrate, int quality);

    public static native int encode(short[] buffer_l, short[] buffer_r,
                                    int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);

    public static native void close();
	
    public static native void encodeFile(String path, String outputPath);
}
