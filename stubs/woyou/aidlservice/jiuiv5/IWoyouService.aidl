// Replacement of the Sunmi print service's interface, with just the methods Main calls.
package woyou.aidlservice.jiuiv5;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.ILcdCallback;

interface IWoyouService {
    void setFontSize(float fontsize, ICallback callback);
    void sendRAWData(in byte[] data, ICallback callback);
    void sendLCDCommand(int flag);
    void sendLCDString(String string, ILcdCallback callback);
}
