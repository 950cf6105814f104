/*
 * Opens a USB scale through the Usb base class and sends setup transfers chosen by the type after
 * the colon in did. It then calls listen with config's readw flag, which is false when absent;
 * SCRIPT names scale_event for the base class.
 */
package braledex.kiosko;

import android.content.Context;

import com.eclipsesource.json.JsonObject;

public class ScaleUsb extends Usb {

    public ScaleUsb(Context context, String[] devices, JsonObject config) {

        super(context, devices, config);

        ACTION_USB_PERMISSION = "braledex.kiosko.ScaleUsb";
        SCRIPT = "scale_event";
    }

    void open() {

        open(true, true);
    }

    @Override
    void opennext() {

        connect();

        if (connection == null)
            return;

        // The type is the part of did after the first colon, e.g. a:ftdi gives ftdi. With no colon
        // the type is empty and no setup transfer is sent.
        String[] fields = did.split(":");

        type = fields.length > 1 ? fields[1] : "";

        control(type);

        listen(config != null && config.get("readw") != null &&
                config.get("readw").asBoolean());
    }

    /**
     * Only prolific and ftdi get setup transfers, each with a 1000 ms timeout; the results are
     * only logged.
     */
    void control(String type) {

        if (type.equals("prolific")) {                  // prolific

            byte[] buffer = { (byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08 };

            int n = connection.controlTransfer(0x21, 0x20, 0, 0, buffer, buffer.length, 1000);

            Main.log("ScaleUsb.control: " + n);

        } else if (type.equals("ftdi")) {               // ftdi

            int n = connection.controlTransfer(0x40, 0x04, 0x0008, 0, null, 0, 1000);
            int y = connection.controlTransfer(0x40, 0x03, 0x4138, 0, null, 0, 1000);

            Main.log("ScaleUsb.control: " + n + " " + y);
        }
    }

    String type = "";
}
