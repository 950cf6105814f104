// Plain stand-in for the Sunmi print service app: keeps its font size, paper and customer LCD.
package woyou.aidlservice.jiuiv5;

import java.io.ByteArrayOutputStream;

public class WoyouService extends IWoyouService.Stub {
    public float fontSize;
    public final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    public boolean lcdInit;
    public boolean lcdOn;
    public String lcdText = "";

    @Override public void setFontSize(float fontsize, ICallback callback) {
        fontSize = fontsize;
    }

    @Override public void sendRAWData(byte[] data, ICallback callback) {
        // The bytes only collect in paper and are not printed as the Sunmi service would print
        // them; callback goes unused.
        paper.write(data, 0, data.length);
    }

    @Override public void sendLCDCommand(int flag) {
        if (flag == 1) {
            lcdInit = true;
        } else if (flag == 2) {
            lcdOn = true;
        } else if (flag == 3) {
            lcdOn = false;
        } else if (flag == 4) {
            lcdText = "";
        }
    }

    @Override public void sendLCDString(String string, ILcdCallback callback) {
        lcdText = string;
    }
}
