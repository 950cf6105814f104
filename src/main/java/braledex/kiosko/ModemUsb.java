/*
 * Drives a USB modem with AT commands and reports incoming caller-id data to the page. After open,
 * opennext connects, resets the modem, turns on caller-id and starts listening. receive then turns
 * each block of modem text into a "KEY=value|..." string, which is posted under the "modem_event"
 * script name. call is the request/response helper that the setup steps use.
 */
package braledex.kiosko;

import android.content.Context;

import com.eclipsesource.json.JsonObject;

import java.util.Arrays;
import java.util.List;

public class ModemUsb extends Usb {

    public ModemUsb(Context ctx, String[] devices, JsonObject config)
    {
        super(ctx, devices, config);
        // Set after the super call so this subclass has its own permission action and script name.
        this.ACTION_USB_PERMISSION = "braledex.kiosko.ModemUsb";
        this.SCRIPT = "modem_event";
    }

    // llamada al outer class con valores
    void open() {
        super.open(true, true);
    }

    // notificaciones (caller-id en modem)
    void opennext() {
        connect();
        if (this.connection == null) {
            return;
        }
        String output = "";
        int intentos = 0;
        // ATZ is sent at most three times; output starts as "" so the first attempt always runs.
        while("OK".equals(output) == false && intentos < 3) {
            output = this.call("ATZ");
            intentos++;
        }
        if ("OK".equals(output) == false) {
            Main.log("ModemUsb.opennext: ATZ failed");
            return;
        }
        // probamos los distintos comandos para activar el caller-id
        output = null;
        // Modems differ in which command enables caller-id, so each is tried in order; the first
        // one answered with OK stops the loop and the remaining commands are not sent.
        String[] mcids = { "AT#CID=1", "AT+VCID=1", "AT#CC1", "AT*ID1", "AT%CCID=1", "AT#CLS=8#CID=1" };
        int imcid = 0;
        while ("OK".equals(output) == false && imcid < mcids.length) {
            output = this.call(mcids[imcid]);
            imcid++;
        }
        if ("OK".equals(output) == false) {
            Main.log("ModemUsb.opennext: call CID failed");
            return;
        }
        boolean readw = false; // modem
        // A "readw" entry in the config overrides the default of false.
        if (this.config != null && this.config.get("readw") != null) {
            readw = this.config.get("readw").asBoolean();
        }
        this.listen(readw);
    }

    String call(String comando) {
        // Discards anything already buffered, so the reply read next belongs to this command.
        this.read(); // limpiar buffer, no es necesario asignar...
        int r = this.write(comando + "\r");
        // A null return fails every "OK" check in opennext and counts as a failed attempt.
        if (r <= 0) {
            return null;
        }
        String output = this.read();
        if (output == null) {
            return null;
        }
        output = output.trim();
        // Example: the reply "ATZ\r\nOK\r\n" trims to two lines; the first trims to "ATZ" and
        // matches the command, so "OK" is returned.
        String[] lin = output.split("\n");
        String line = lin[0].trim();
        // si el modem devuelve el eco del comando, la respuesta esta en la linea siguiente
        if (line.equals(comando) == true) {
            if (lin.length > 1) {
                line = lin[1].trim();
            }
        }
        return line;
    }

    // devolvemos el resultado (string) formateado con los datos del caller-id
    void receive(String r) {
        if (r.length() == 0) {
            return;
        }
        if (r.startsWith("RING") == true) {
            return;
        }
        // Only these four fields are kept. Lines without exactly one "=" are skipped, and so are
        // lines with an empty value, because split drops the trailing empty part. Example: "NMBR =
        // 5551234\nMESG = X\nNAME = KIOSK" yields "NMBR=5551234|NAME=KIOSK".
        List<String> vkeys = Arrays.asList("DATE", "TIME", "NMBR", "NAME");
        String output = "";
        String [] lineas = r.split("\n");
        for(String n : lineas) {
            String[] p = n.split("=");
            if (p.length != 2) {
                continue;
            }
            p[0] = p[0].trim();
            if (vkeys.contains(p[0]) == false) {
                continue;
            }
            if (output.length() > 0) {
                output += "|";
            }
            output += p[0] + "=" + p[1].trim();
        }
        Main.debug("modem", "ModemUsb.receive: [" + output + "]");
        // Nothing is posted when no wanted field was found.
        if (output.length() == 0) {
            return;
        }
        ((Main)this.context).post(SCRIPT, output);
    }
}
