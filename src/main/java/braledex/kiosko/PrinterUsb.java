/*
 * Sends text to a USB printer through the Usb base class, opening the device when there is none
 * yet or when a write fails.
 */
package braledex.kiosko;

import android.content.Context;

import com.eclipsesource.json.JsonObject;

public class PrinterUsb extends Usb {

    public PrinterUsb(Context context, String[] devices, JsonObject config) {

        super(context, devices, config);

        ACTION_USB_PERMISSION = "braledex.kiosko.PrinterUsb";
    }

    /**
     * Stores text for opennext to print; a negative write result triggers a reopen.
     */
    public void print(String text) {

        this.text = text;

        try {

            if (device == null)
                open();
            else {

                if (print() < 0)
                    open();
            }

        } catch (Exception e) {

            Main.log("PrinterUsb.print: " + e.getMessage());
        }
    }

    void open() {

        open(false, true);
    }

    @Override
    void opennext() {

        print();
    }

    /**
     * Connects, writes, logs and releases on every call; a negative result tells print(String) to
     * reopen.
     */
    int print() {

        connect();

        int n = write(text);

        Main.log("PrinterUsb.print: " + n);

        release();

        return n;
    }

    String text;
}
