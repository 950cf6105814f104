// Plain stand-in for the terminal's printer: prints a bitmap by saving it as a PNG file in the app's cache folder.
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class POSLinkPrinter {

    public interface PrintListener {
        void onSuccess();
        void onError(ProcessResult result);
    }

    static POSLinkPrinter instance;

    Context context;
    public int gray;
    /** The last page printed. */
    public File file;

    public static POSLinkPrinter getInstance(Context context) {
        if (instance == null)
            instance = new POSLinkPrinter();
        instance.context = context;
        return instance;
    }

    public void setGray(int gray) {
        this.gray = gray;
    }

    /**
     * In this stub, mode and flags are ignored and gray does not change the saved PNG; the POSLink
     * printer applies them when it prints.
     */
    public void print(Bitmap bitmap, int mode, PrintListener listener, boolean[] flags) {
        try {
            File f = File.createTempFile("print", ".png", context.getCacheDir());
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            file = f;
        } catch (Exception e) {
            listener.onError(new ProcessResult("-1", e.toString()));
            return;
        }
        Log.i("POSLinkPrinter", "printed " + file);
        listener.onSuccess();
    }
}
