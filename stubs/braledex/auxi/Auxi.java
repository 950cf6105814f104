// Plain stand-in for the Auxi app's service: its binder answers each op with a text made from it.
package braledex.auxi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Auxi extends Service {
    @Override public IBinder onBind(Intent intent) {
        return new IAuxi.Stub() {
            @Override public String op(String op) {
                return "auxi:" + op;
            }
        };
    }
}
