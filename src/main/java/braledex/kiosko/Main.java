/*
 * Runs a kiosk shell: a full-screen activity hosting a WebView whose page URL is worked out from
 * stored preferences and string resources, with this object exposed to page scripts as "kiosko"
 * and a PAX bridge as "gw_pax". onCreate wires the view, binds the IWoyouService print/LCD service
 * and the IAuxi service, looks for a presentation display, and then calls load(), which turns the
 * app name into a URL or falls back to the setup dialog. Page scripts then call the
 * @JavascriptInterface methods to push the configuration that builds the USB modem, printer and
 * scale, and to print, drive the LCD, toggle the Dual screen, exchange notifications and read
 * daily log files. The static fields pathroot, config, muid and log are shared state read by
 * static bridge methods such as debug and logs_get. Results return to the page through post(),
 * which calls a named JavaScript function with one quoted string argument.
 */
package braledex.kiosko;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import braledex.auxi.IAuxi;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class Main extends AppCompatActivity {
	/**
	 * Absolute path of the app's private files directory, assigned in onCreate; debug writes daily
	 * log files here and logs_list and logs_get read from it.
	 */
	public static String pathroot = "";
	/**
	 * Configuration pushed by the page through config(); debug reads its "debug" key, and config()
	 * reads "modem", "printer" and "scale". It starts empty so key lookups return null instead of
	 * failing.
	 */
	public static JsonObject config = new JsonObject();
	/**
	 * Cached device identifier built by muid(); once it is set, later calls return it without
	 * scanning the interfaces again.
	 */
	static String muid = null;

    /**
     * In-memory log built by log() and shown in the setup dialog; onCreate resets it on every
     * creation.
     */
    public static String log = "";	// CUIDADO: En Exceso (millones) compromete

	final Context context = this;
	/**
	 * Decides whether hideSystemUi applies the immersive flags; it is read from the "fullscreen"
	 * preference and changed by the setup dialog's checkbox.
	 */
	boolean fullscreen = true;
	ProgressDialog progress = null;
	/**
	 * Set when the service connects and cleared when it disconnects; woyou() does nothing while
	 * this is null, so calls made before binding completes are dropped.
	 */
	IWoyouService woyou_service = null;
	ServiceConnection woyouk = null;
	/**
	 * Remote Auxi proxy; auxi_op returns null while it is unbound.
	 */
	IAuxi auxi = null;
	ServiceConnection auxik = null;
	Notifi notifi = null;
	AudioManager audio = null;
	Display display = null;
	/**
	 * USB devices built by config() and replaced on every config call; onDestroy closes the modem
	 * and the scale.
	 */
	ModemUsb modem = null;
	PrinterUsb printer = null;
	ScaleUsb scale = null;
	/**
	 * Secondary-screen presentation, created by dual("on") only when onCreate found a presentation
	 * display.
	 */
	Dual dual = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigns the static root before any page script can reach debug or the log readers.
		this.pathroot = context.getFilesDir().getAbsolutePath();
		// Read before the first hideSystemUi call so the stored choice applies from the start.
		fullscreen = getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getBoolean("fullscreen", true);

		setContentView(R.layout.main);
		// Hidden overlay; tapping it hides it again and opens the setup dialog.
		final View setup = findViewById(R.id.setup);
		setup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setup.setVisibility(View.GONE);
				setup();
			}
		});
		final WebView content = (WebView)findViewById(R.id.webview);
		content.setWebViewClient(new WebViewClient() {
			// Closes the loading dialog as soon as any page starts loading, so it covers only the
			// wait before navigation begins.
			@Override public void onPageStarted(WebView v, String url, Bitmap bm) {
				super.onPageStarted(v, url, bm);
				if (progress != null) {
					progress.dismiss();
				}
			}
		});
		// A long press shows the setup overlay for 3000 ms, after which a delayed runnable hides
		// it. Returning true consumes the press so the WebView does not also act on it.
		content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				setup.setVisibility(View.VISIBLE);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						setup.setVisibility(View.GONE);
					}
				}, 3000);
				return true;
			}
		});
		// Every touch reapplies the immersive flags; returning false still passes the touch on to
		// the WebView.
		content.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				hideSystemUi();
				return false;
			}
		});
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.hide();
		}
		setup.setVisibility(View.GONE);
		hideSystemUi();

		WebSettings web = content.getSettings();
		web.setJavaScriptEnabled(true);
		web.setDomStorageEnabled(true);

		// Only methods marked @JavascriptInterface are reachable from page scripts under the name
		// "kiosko"; PAX receives this activity and the WebView.
		content.addJavascriptInterface(this, "kiosko");
		content.addJavascriptInterface(new PAX(this, content), "gw_pax");

		progress = new ProgressDialog(context);
		progress.setMessage("Loading application. Please wait...");
    	progress.show();
    	// Clears the shared log so the setup dialog shows only this run's messages.
    	log = "";

        /*- WOYOU -*/
		Intent n = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        woyouk = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
            	log("onServiceConnected " + name.getClassName());
                woyou_service = IWoyouService.Stub.asInterface(service);
                // Sets the print font size as soon as the service connects, because woyou() would
                // have dropped any earlier call.
                woyou("font.size", 27.5f);
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                woyou_service = null;
            }
        };
        // bindService only reports whether binding started; the proxy arrives later through
        // onServiceConnected.
        log("bindService IWoyouService " + bindService(n, woyouk, Context.BIND_AUTO_CREATE));

        Intent auxi_n = new Intent();
        auxi_n.setComponent(new ComponentName("braledex.auxi", "braledex.auxi.Auxi"));
        auxik = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
            	log("onServiceConnected " + name.getClassName());
            	auxi = IAuxi.Stub.asInterface(service);
            }
            @Override public void onServiceDisconnected(ComponentName name) {
            	auxi = null;
            }
        };
        log("bindService Auxi " + bindService(auxi_n, auxik, Context.BIND_AUTO_CREATE));

        notifi = new Notifi(content);

        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        MediaRouter mediaRouter = (MediaRouter)getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Uses the display of the selected live-video route; without one, display stays null and
        // dual() returns at once.
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        if (route != null) {
            display = route.getPresentationDisplay();
        }
        log("PresentationDisplay " + (display != null));

        // Runs last so the bindings, Notifi and audio are in place before the page loads and
        // starts calling the bridge.
        load();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a confirmation instead of leaving: YES stops Notifi and finishes, and NO
        // restores immersive mode. super is not called, so the default back handling never closes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage("Are you sure you want to Exit?");
            dialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface a, int b) {
					if (notifi != null) {
						notifi.stop();
					}
                    finish();
                }
            });
            dialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface a, int b) {
					hideSystemUi();
            	}
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        	return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
    	// Releases PAX and the USB devices, then unbinds both services. Exceptions from
    	// unbindService, for example for a connection that never bound, are swallowed so teardown
    	// carries on to the Dual dismissal and super.onDestroy.
    	PAX.cleanup(context);
		if (modem != null) {
			modem.close();
		}
		if (scale != null) {
			scale.close();
		}
    	if (woyouk != null) {
        	try {
        		unbindService(woyouk);
        	} catch (Exception e) {}
        }
    	if (auxik != null) {
        	try {
        		unbindService(auxik);
        	} catch (Exception e) {}
        }
    	if (dual != null) {
    		dual.dismiss();
    	}
        super.onDestroy();
    }

    public void hideSystemUi() {
    	// With fullscreen off the flags stay 0, which restores the normal system bars. With it on,
    	// IMMERSIVE_STICKY lets the bars appear briefly on a swipe and hide again.
    	int flags = 0;
    	if (fullscreen) {
	    	flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
	    	flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
	    	flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	    	flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	    	flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
	    	flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    	}
    	getWindow().getDecorView().setSystemUiVisibility(flags);
    }

	/**
	 * A packaged "app_url" string resource overrides the stored "appname" preference; when neither
	 * exists the name is "config".
	 */
	private String appname() {
		String app_url = getString("app_url");
		if (app_url != null) {
			return app_url;
		}
		return getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("appname", "config");
	}

	private void load() {
		String url = null;
		String appname = appname();
        log(appname);

		if (appname.startsWith("cigno")) {
            String ip = getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("ip", null);
            if (ip == null || ip.length() == 0) {
            	load(null);
            	return;
            }
            url = "http://" + ip + ":8081/" + appname + ".html";
        } else if (appname.startsWith("bizlink")) {
            // The name is split on commas and the second part is the URL: "bizlink" alone gives
            // one part and falls back to setup, and any parts after the second are ignored.
            String[] parts = appname.split(",");
            if (parts.length < 2) {
                load(null);
                return;
            }
            url = parts[1];
		} else if (appname.startsWith("kiosko-")) {
			// An unset url_kiosko leaves url null, so load(null) opens setup for the operator to
			// enter it.
			url = getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("url_kiosko", null);
		} else {
			// The base comes from the "url_kanario" resource for the exact name "kanario" and from
			// "url_tukano" otherwise, followed by name plus ".html"; the default "config" gives
			// base + "config.html".
			String url_tukano = getString((appname.equals("kanario")) ? "url_kanario" : "url_tukano");
			url = url_tukano + appname + ".html";
		}
		load(url);
	}

	/**
	 * A null or empty URL blanks the page, closes the loading dialog and opens setup so the
	 * missing value can be entered. Otherwise the cache, including disk files, is cleared before
	 * loading so new page versions are fetched.
	 */
	private void load(String url) {
		WebView content = (WebView)findViewById(R.id.webview);
		if (url == null || url.length() == 0) {
			content.clearCache(true);
			content.loadUrl("about:blank");
			if (progress != null) {
				progress.dismiss();
			}
			setup();
		} else {
			content.clearCache(true);
			content.loadUrl(url);
		}
	}

	/**
	 * Looks up a string resource by name at runtime. An identifier of 0 means no such resource, so
	 * it returns null instead of throwing as getString(int) would.
	 */
	private String getString(String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return (id == 0) ? null : getString(id);
	}

	private void setup() {
		final WebView content = (WebView)findViewById(R.id.webview);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.setup, null);
		dialogBuilder.setView(dialogLayout);
		dialogBuilder.setTitle(getString(R.string.app_name) + " 1.8.121622");

		final CheckBox check = (CheckBox)dialogLayout.findViewById(R.id.fullscreen);
		check.setChecked(fullscreen);

		// Shows the accumulated log so startup messages, such as binding results and the display
		// check, can be read on the device.
		TextView text = (TextView)dialogLayout.findViewById(R.id.log);
        text.setText(log);

		final EditText edit = (EditText)dialogLayout.findViewById(R.id.url);
		final String appname = appname();
		// The edit field holds the stored ip for "cigno" names or the stored url_kiosko for
		// "kiosko-" names, and is hidden for every other name.
		if (appname.startsWith("cigno")) {
            edit.setVisibility(View.VISIBLE);
            edit.setText(getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("ip", ""));
        } else if (appname.startsWith("kiosko-")) {
            edit.setVisibility(View.VISIBLE);
            edit.setText(getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("url_kiosko", ""));
        } else {
			edit.setVisibility(View.GONE);
		}

        // RELOAD saves the checkbox together with the edited value and reloads. An empty ip, or a
        // URL that is empty or lacks the text after "kiosko-", returns before apply, so nothing is
        // saved, not even fullscreen, and no reload occurs. For example, "kiosko-shop" needs a URL
        // containing "shop".
        dialogBuilder.setPositiveButton("RELOAD", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface a, int b) {
                fullscreen = check.isChecked();
                SharedPreferences prefs = getSharedPreferences("KIOSKO", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("fullscreen", fullscreen);
                if (appname.startsWith("cigno")) {
                    String ip = edit.getText().toString().trim();
                    if (ip.length() == 0) {
                        return;
                    }
                    editor.putString("ip", ip);
                } else if (appname.startsWith("kiosko-")) {
                    String appname_suffix = appname.substring("kiosko-".length());
                    String url = edit.getText().toString().trim();
                    if (url.length() == 0 || url.indexOf(appname_suffix) == -1) {
                        return;
                    }
                    editor.putString("url_kiosko", url);
                }
				editor.apply();
				hideSystemUi();
                load();
            }
        });
        // CONFIG is offered only for names that do not start with "cigno". It loads config.html
        // from the url_tukano base without changing the stored app name.
        if (appname.startsWith("cigno") == false) {
        	dialogBuilder.setNeutralButton("CONFIG", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface a, int b) {
					hideSystemUi();
    				content.clearCache(true);
    				content.loadUrl(getString("url_tukano") + "config.html");
        		}
        	});
        }
        dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface a, int b) {
				hideSystemUi();
        	}
        });
		AlertDialog alert = dialogBuilder.create();
		alert.show();
	}

	/*- Kiosko Java/Script Interface -*/

	// Obtiene la Identidad (appname) del Kiosko
	@JavascriptInterface public String appname(String value) {
        // A null or empty value returns the stored name, which is null if it was never set, unlike
        // the private appname(), which defaults to "config". A new name is saved with apply and
        // logged, but the page is not reloaded; the page must call reload().
        if (empty(value)) {
        	return getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("appname", null);
        }
    	SharedPreferences prefs = getSharedPreferences("KIOSKO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appname", value);
        editor.apply();
        log("");
        log(value);
        return value;
	}

	// Recibe la Configuracion del Kiosko (de JS)
	@JavascriptInterface public void config(String data) {
		WebView content = (WebView)findViewById(R.id.webview);
		// Empty data keeps the previous configuration. readFrom throws on malformed JSON, and the
		// exception leaves the bridge call before any device is rebuilt.
		if (empty(data) == false) {
			Main.config = JsonObject.readFrom(data);
		}
		if (Main.config == null) {
			Main.config = new JsonObject();
		}
		Main.log("Main.config: debug=" + ((Main.config.get("debug") == null) ? "" : Main.config.get("debug").asString()));
		// The old modem is closed before it is replaced so only one instance holds the device.
		// Each section gives "dids" as comma-separated text; for example, "a,b" becomes the array
		// ["a","b"], and the "config" object is optional.
		if (modem != null) {
			modem.close();
		}
		modem = null;
		if (config.get("modem") != null) {
			JsonObject modem_obj = config.get("modem").asObject();
			modem = new ModemUsb(context, modem_obj.get("dids").asString().split(","), (modem_obj.get("config") == null) ? null : modem_obj.get("config").asObject());
			modem.open();
		}
		// The printer is rebuilt but not opened here, unlike the modem and the scale.
		printer = null;
		if (config.get("printer") != null) {
			JsonObject printer_obj = config.get("printer").asObject();
			printer = new PrinterUsb(context, printer_obj.get("dids").asString().split(","), (printer_obj.get("config") == null) ? null : printer_obj.get("config").asObject());
		}
		if (scale != null) {
			scale.close();
		}
		scale = null;
		if (config.get("scale") != null) {
			JsonObject scale_obj = config.get("scale").asObject();
			scale = new ScaleUsb(context, scale_obj.get("dids").asString().split(","), (scale_obj.get("config") == null) ? null : scale_obj.get("config").asObject());
			scale.open();
		}
	}

	// Post al ambiente JS
	public void post(String method, final String data) {
		// Bridge calls arrive on a background thread and loadUrl must run on the UI thread, hence
		// content.post.
		final WebView content = (WebView)findViewById(R.id.webview);
		// Escapa el texto para el literal JS entre comillas simples
		final String safe = (data == null) ? null : data.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		content.post(new Runnable() {
			@Override public void run() {
				content.loadUrl("javascript:" + method + "('" + safe + "')");
			}
		});
	}

	// Recarga el Kiosko
	@JavascriptInterface public void reload() {
		// Posted to the UI thread because load() touches the WebView and dialogs, which page
		// script calls cannot do from their own thread.
		WebView content = (WebView)findViewById(R.id.webview);
		content.post(new Runnable() {
			@Override public void run() {
				load();
			}
		});
	}

	// Elige en que modo arranca el Kiosko
	@JavascriptInterface public void launch() {
		WebView content = (WebView)findViewById(R.id.webview);
		content.post(new Runnable() {
			@Override public void run() {
				// Offers two start modes: pos reloads the normal app, and online loads the online
				// page. The buttons are looked up after show() because the dialog's views exist
				// only from then on.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Main.this.context);
				LayoutInflater inflater = (LayoutInflater)Main.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dialogLayout = inflater.inflate(R.layout.launch, null);
				dialogBuilder.setView(dialogLayout);
				dialogBuilder.setTitle(getString(R.string.app_name));
		        dialogBuilder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface a, int b) {
						hideSystemUi();
		        	}
		        });
				final AlertDialog dialog = dialogBuilder.create();
				dialog.show();
				Button pos = (Button)dialog.findViewById(R.id.pos);
				pos.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
						Main.this.load();
					}
				});
				Button online = (Button)dialog.findViewById(R.id.online);
				online.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
						Main.this.online();
					}
				});
			}
		});
	}

	private void online() {
		// Reads the preference directly, ignoring any app_url resource, and acts only on names
		// starting with "tukano-". For example, "tukano-cafe" loads url_online + "cafe.html".
		String appname = getSharedPreferences("KIOSKO", Context.MODE_PRIVATE).getString("appname", "config");
		log(appname);
		if (appname.startsWith("tukano-") == false) {
			return;
		}
		String app_suffix = appname.substring(appname.indexOf("-")+1);
		log("online " + app_suffix);
		load(getString("url_online") + app_suffix + ".html");
	}

	private String normalize(String data) {
		// Đ and đ are replaced first because NFD does not break them apart. NFD then splits
		// accented letters into a base letter plus a combining mark, and removing non-ASCII drops
		// the marks, so "Café" becomes "Cafe"; any other non-ASCII character is dropped entirely.
		data = data.replaceAll("\u0110", "D").replaceAll("\u0111", "d");	// D con barra (Vietnamita)
    	data = Normalizer.normalize(data, Normalizer.Form.NFD);
    	data = data.replaceAll("[^\\p{ASCII}]", "");						// Acentos
    	return data;
	}

	// Imprime por IP, Sunmi o USB
	@JavascriptInterface public void print(String target, String data) {
		// The text is reduced to ASCII first, so the bytes sent are the same whatever the default
		// charset.
		data = normalize(data);
		if (target.equals("sunmi")) {
			woyou("print.text", data);
		} else if (target.equals("usb")) {
			if (printer != null) {
				printer.print(data);
			}
		} else {
			// Any other target is used as a host for a raw TCP connection on port 9100 with a 2000
			// ms connect timeout. println adds the line separator, failures are only logged, and
			// the socket is always closed.
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(target, 9100), 2000);
				PrintWriter clout = new PrintWriter(socket.getOutputStream());
				clout.println(data);
				clout.close();
			} catch (Exception e) {
				log(e.getMessage());
			} finally {
				try {
					socket.close();
				} catch (Exception e) {}
			}
		}
	}

	// Abre o Cierra DUAL
	@JavascriptInterface public void dual(final String op) {
		if (display == null) {
			return;
		}
		WebView content = (WebView)findViewById(R.id.webview);
		content.post(new Runnable() {
			@Override public void run() {
				// Any existing presentation is dismissed first, so "on" recreates it and every
				// other op only closes it.
				if (dual != null) {
					dual.dismiss();
					dual = null;
				}
				if (op.equals("on")) {
					dual = new Dual(context, display);
					dual.show();
				}
			}
		});
	}

	// Envia un comando a la balanza USB
	@JavascriptInterface public void scale_op(String op) {
		if (scale != null) {
			scale.write(op);
		}
	}

	// Operaciones de LCD
	@JavascriptInterface public void lcd_op(String target, String op) {
		if (target.equals("sunmi")) {
			// op becomes "lcd." + op; only init, on, off and clear match a branch in woyou(), and
			// anything else does nothing.
			woyou("lcd." + op);
		}
	}

	// Texto LCD
	@JavascriptInterface public void lcd_text(String target, String text) {
		if (target.equals("sunmi")) {
			woyou("lcd.text", text);
		}
	}

	// Comunicacion con el servicio Sunmi (woyou.aidlservice.jiuiv5)
	void woyou(String op, float a, String b) {
		if (woyou_service == null) {
			return;
		}
		try {
			if (op.equals("font.size")) {
				woyou_service.setFontSize(a, null);
			} else if (op.equals("print.text")) {
				woyou_service.sendRAWData(b.getBytes(), null);
			} else if (op.equals("lcd.init")) {
				woyou_service.sendLCDCommand(1);
			} else if (op.equals("lcd.on")) {
				woyou_service.sendLCDCommand(2);
			} else if (op.equals("lcd.off")) {
				woyou_service.sendLCDCommand(3);
			} else if (op.equals("lcd.clear")) {
				woyou_service.sendLCDCommand(4);
			} else if (op.equals("lcd.text")) {
				woyou_service.sendLCDString(b, null);
			}
		} catch (Exception e) {
			log(e.getMessage());
		}
	}

	void woyou(String op) {
		woyou(op, 0, null);
	}

	void woyou(String op, float a) {
		woyou(op, a, null);
	}

	void woyou(String op, String b) {
		woyou(op, 0, b);
	}

	boolean empty(String data) {
		return (data == null || data.length() == 0);
	}

	// Obtiene el MUID del dispositivo (MAC|IPv4)
	@JavascriptInterface public String muid() {
		// Uses the first non-loopback, non-virtual interface that has an IPv4 address and a 6-byte
		// MAC. %012X pads the leading zeros that BigInteger drops, so the MAC 00:1A:2B:3C:4D:5E
		// gives "001A2B3C4D5E|" plus the address. A failed scan returns null without caching, so
		// the next call scans again.
		if (muid != null) {
            return muid;
        }
		try {
	        Enumeration enu= NetworkInterface.getNetworkInterfaces();
	        while (enu.hasMoreElements()) {
	            NetworkInterface i = (NetworkInterface)enu.nextElement();
	            if (i.isLoopback() || i.isVirtual()) {
	                continue;
	            }
	            Enumeration eu= i.getInetAddresses();
	            while (eu.hasMoreElements()) {
	                InetAddress inet = (InetAddress)eu.nextElement();
	                if (inet instanceof Inet4Address) {
	                   	byte[] mac = i.getHardwareAddress();
	                    if (mac == null || mac.length != 6) {
	                    	continue;
	                    }
					    muid = String.format("%012X", new BigInteger(1, mac));
					    muid += "|" + inet.getHostAddress();
					    log(muid);
					    return muid;
	                }
	            }
	        }
		} catch (Exception e) {}
        return null;
	}

    // Genera un QR 150x150 como JPEG en Base64
    @JavascriptInterface public String qrcode(String data) {
        try {
            QRCodeWriter qrcode = new QRCodeWriter();
            // The 150x150 matrix is copied pixel by pixel into an RGB_565 bitmap and compressed as
            // JPEG at quality 100. Base64.DEFAULT inserts line breaks into the output, and any
            // failure returns null.
            BitMatrix bitmatrix = qrcode.encode(data, BarcodeFormat.QR_CODE, 150, 150);
            Bitmap bitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.RGB_565);
            for (int i = 0; i < 150; i++) {
                for (int j = 0; j < 150; j++) {
                    bitmap.setPixel(i, j, bitmatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        } catch(Exception e) {
            Log.i("-", e.getMessage());
        }
        return null;
    }

    // Emite un Sonido
    @JavascriptInterface public void beep() {
    	if (audio == null) {
    		return;
    	}
    	audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

	// Emite una Alarma
    @JavascriptInterface public void alarm() {
    	// Plays the default notification sound; it returns quietly when no default is set or no
    	// ringtone can be created.
    	Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	if (uri ==  null) {
    		return;
    	}
    	Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
    	if (ringtone == null) {
    		return;
    	}
    	ringtone.play();
    }

	// Logea
	public static void log(String value) {
        // Writes to logcat and to the shared in-memory log; the in-memory copy is never trimmed
        // while the process runs.
        Log.i("log", value);
        log = log + value + "\n";
	}

	// Debug para Android y JS: escribe en el log diario
	@JavascriptInterface public static void debug(String label, String text) {
		// The "system" label is always written. Any other label must be a whole word in config's
		// space-separated "debug" value: with "net print", " net print " contains " print ", but
		// "prin" matches nothing.
		if (!label.equals("system")) {
			if (config.get("debug") == null) {
				return;	
			}
			String debug = config.get("debug").asString();
			if ((" " + debug + " ").indexOf(" " + label + " ") == -1) {
				return;	
			}
		}
		Date date = Calendar.getInstance().getTime();
		String basename = new SimpleDateFormat("yyyyMMdd").format(date);
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		// One file per day, named yyyyMMdd.log and opened in append mode, so repeated calls on the
		// same day add lines to the same file.
		String filename = pathroot + "/" + basename + ".log";
		try {
		    FileWriter file = new FileWriter(new File(filename), true);
		    file.write(timestamp + " [" + label + "] " + text + "\n");
		    file.close();
		} catch (Exception e) {
            Log.i("-", e.getMessage());
		}
	}

	@JavascriptInterface public static String logs_list() {
		// Joins the names of every file in the root directory with "|", not only the log files; an
		// empty directory gives "".
		File folder = new File(pathroot);
		File[] listOfFiles = folder.listFiles();
		String r = "";
	    for (int i = 0; i < listOfFiles.length; i++) {
	    	if (i > 0) {
	    		r += "|";
	    	}
	    	r += listOfFiles[i].getName();
	    }
	    return r;
	}

	@JavascriptInterface public static String logs_get(String basename) {
		StringBuilder text = new StringBuilder();
		try {
		    // Both paths are made canonical, and the file must start with the root plus a
		    // separator. A name such as "../x", or a sibling folder that shares the root's prefix,
		    // returns "" instead of being read.
		    File base = new File(pathroot + "/").getCanonicalFile();
		    File file = new File(pathroot + "/" + basename).getCanonicalFile();
		    String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		    if (!file.getPath().startsWith(prefix)) {
		        return text.toString();
		    }
		    BufferedReader reader = new BufferedReader(new FileReader(file));
		    String line;
		    while ((line = reader.readLine()) != null) {
		        text.append(line);
		        text.append('\n');
		    }
		    reader.close();
		} catch (Exception e) {
            Log.i("-", e.getMessage());
		}
		return text.toString();
	}

	// Puerto del Notifi
    @JavascriptInterface public void notifi_port(int port) {
    	notifi.port(port);
    }

    // Inicia el Notifi
    @JavascriptInterface public void notifi_start() {
    	notifi.start();
    }

    // Indica si se Abrio Efectivamente el Notifi
    @JavascriptInterface public boolean notifi_listen() {
    	// Reads Notifi's static flag, which reports whether the listener actually opened after
    	// notifi_start.
    	return Notifi.listen;
    }

	// Emite Notificaciones
	@JavascriptInterface public void notifi(String topic, final String data) {
		// "DUAL" forwards data to the Dual screen on the UI thread, checking dual again inside the
		// runnable because it can be dismissed in between. "DUAL0" posts back into this page, and
		// every other topic goes out through Notifi.
		if (topic.equals("DUAL")) {
			if (dual == null) {
				return;	
			}
			WebView content = (WebView)findViewById(R.id.webview);
			content.post(new Runnable() {
				@Override
				public void run() {
					if (dual != null) dual.post("receive", data);	
				}
			});
		} else if (topic.equals("DUAL0")) {
			notifi.post("receive", data);
		} else {
			notifi.send(topic, data);
		}
	}

	// Peticion HTTP (GET o POST), retorna el cuerpo si la respuesta es 200
	String http(String url_s, boolean post, String[][] header, String data) throws Exception {
		// Empty data forces a GET. GET data is appended as a query string, so "a=1" turns url into
		// url + "?a=1". Each header row is a name and value pair.
		if (empty(data)) {
			post = false;
		}
		if (!post && !empty(data)) {
			url_s += "?" + data;
		}
		URL url = new URL(url_s);
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		if (header != null) {
			for (int i = 0; i < header.length; i++) {
				con.setRequestProperty(header[i][0], header[i][1]);
			}
		}
		if (post) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			DataOutputStream writer = new DataOutputStream(con.getOutputStream());
			// writeBytes keeps only the low byte of each char, so data is expected to be
			// single-byte text.
			writer.writeBytes(data);
			writer.flush();
			writer.close();
		}
		// Any status other than 200 is logged and returns null. Body lines are joined without
		// their line breaks.
		if (con.getResponseCode() != 200) {
			Main.log("http - " + con.getResponseCode());
			return null;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
		StringBuffer stream = new StringBuffer();
		String line = "";
		while ((line = reader.readLine()) != null) {
			stream.append(line);
		}
		reader.close();
		return stream.toString();
	}

	void http_event(int status, JsonValue response) {
		// Builds {"status":n,"response":...} and passes it to the page's http_event function; the
		// response key is left out when there is no response.
		JsonObject event = new JsonObject().add("status", status);
		if (response != null) {
			event.add("response", response);
		}
        Log.i("-", "http_event: " + event.toString());
		post("http_event", event.toString());
	}

	void http_event(int status, byte[] response) {
		// The bytes are decoded with the default charset. Text that is not valid JSON is reported
		// with the status alone and no response.
		JsonValue res = null;
		if (response != null) {
		    try {
		        res = JsonValue.readFrom(new String(response));
		    } catch (Exception e) {
		        e.printStackTrace();
			}
		}
		http_event(status, res);
	}

	// Da las funciones de Auxi al WebView
    @JavascriptInterface public String auxi_op(String op) {
        // Returns null both when the service is unbound and when the remote call fails, so callers
        // cannot tell the two cases apart.
        if (auxi == null) {
            return null;    
        }
        try {
            return auxi.op(op);     
        } catch (Exception e) {
            return null;    
        }
    }

    // Envia datos por POST al Nabo en el IP dado
    @JavascriptInterface public String nabo(String ip, String data) {
        // POSTs to port 8081 at path /nabo on the given host; empty data turns this into a GET
        // through http(). A non-200 status or an exception returns null.
        try {
        	return http("http://" + ip + ":8081/nabo", true, null, data);        	
    	} catch (Exception e) {
    		log(e.getMessage());
    	}
    	return null;
    }
}
