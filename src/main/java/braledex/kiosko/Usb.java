/*
 * Finds an attached USB device whose ids match a configured list, asks for permission to use it
 * and picks bulk endpoints on one of its interfaces. open starts this. The permission broadcast's
 * receiver fills device, iface, input and output, then calls opennext. connect opens the device
 * and claims iface; after that, write sends text and listen starts a polling thread that posts
 * each trimmed, non-empty read to Main under SCRIPT. close stops that thread and releases the
 * connection.
 */
package braledex.kiosko;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.eclipsesource.json.JsonObject;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class Usb {

	Context context;
	JsonObject config = null;
	String[] dids;
	/**
	 * The whole dids entry that matched in the last open, including any part after the colon.
	 */
	String did;

	public Usb(Context context, String[] dids, JsonObject config) {
		this.context = context;
		this.dids = dids;
		this.config = config;
	}

	UsbDevice device = null;
	UsbDeviceConnection connection;
	UsbInterface iface;
	UsbEndpoint input = null, output = null;

    String ACTION_USB_PERMISSION;
	// target that received data is posted to
	String SCRIPT;

	boolean received = false;

	/**
	 * in and out say which bulk directions are required. The method returns before permission is
	 * answered, so its results only appear later, inside the receiver.
	 */
	void open(boolean in, boolean out) {

		String s;
		UsbDevice found = null;
		device = null;

		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		s = "["+deviceList.size();
		while(deviceIterator.hasNext()) {
			UsbDevice d = deviceIterator.next();
			s+= " " + d.getVendorId() + "." + d.getProductId();
			if (found != null) continue;
			// Only the text before the first colon is compared, either with the decimal vendor id
			// or with vendor.product. So "1155:x" matches any device of vendor 1155, while
			// "1155.22336" matches only that product. The first matching device is kept; later
			// devices are only logged.
			for (String v : dids) {
				String[] a = v.split(":");

				if (a[0].equals(Integer.toString(d.getVendorId()))
					|| a[0].equals(""+d.getVendorId()+"."+d.getProductId())) {
					did = v;
					found = d;
					break;
				}
			}
		}
		s+= "]";

		Main.log("Usb.open: " + s + " " + (found == null ? "null" : did));

		if (found == null) return;

		received = false;

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Each open registers a new receiver, and each takes one answer only. received
				// makes an answer that another open's receiver already took do nothing.
				Usb.this.context.unregisterReceiver(this);
				if (received) return;

				String action = intent.getAction();

				if (!ACTION_USB_PERMISSION.equals(action)) return;

				if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					Main.log("Usb.open: permission false");
					return;
				}

                device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device == null) {
					Main.log("Usb.open: device false");
					return;
				}

				Main.log("Usb.open: device.getInterfaceCount " + device.getInterfaceCount());

				// Each interface starts with no endpoints chosen, and the search stops at the
				// first interface that offers every required direction. iface keeps the last
				// interface tried, which is the chosen one only on success.
				for (int j = 0; j < device.getInterfaceCount(); j++) {
					iface = device.getInterface(j);
					input = output = null;

					Main.log("Usb.open: iface.getEndpointCount " + iface.getEndpointCount());

					for (int i = 0; (in && input == null || out && output == null) && i < iface.getEndpointCount(); i++) {

						UsbEndpoint endpoint = iface.getEndpoint(i);

						if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (in && input == null && endpoint.getDirection() == UsbConstants.USB_DIR_IN) input = endpoint;
							if (out && output == null && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) output = endpoint;
						}
					}

					if ((!in || input != null) && (!out || output != null)) break;
				}

				if (in && input == null || out && output == null) {
					Main.log("Usb.open: input "+(input != null)+", output "+(output != null));
					return;
				}

				Main.log("Usb.open: input "+(input == null ? null : input.getEndpointNumber()));
				Main.log("Usb.open: output "+(output == null ? null : output.getEndpointNumber()));

				// Set only on full success, so after a failed answer a later receiver can still
				// take one.
				received = true;

				opennext();

			} // onReceive
		}, filter);

		manager.requestPermission(found, pi);
	}

	public void close() {
		done = true;
		release();
		Main.log("Usb.close");
	}

	void opennext() {
		// called once permission is granted and the endpoints are found
	}

	/**
	 * Needs a successful open, since device and iface come from the receiver. The interface is
	 * claimed with force. On a claim failure the opened connection is closed again, so connection
	 * is null on every false return.
	 */
	boolean connect() {

		connection = null;
		if (device == null) return false;

		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		connection = manager.openDevice(device);

		if (connection == null) {
			Main.log("Usb.connect: connection false");
			return false;
		}

		if (!connection.claimInterface(iface, true)) {
			Main.log("Usb.connect: claim false");
			connection.close();
			connection = null;
			return false;
		}

		return true;
	}

	void release() {
		if (connection == null) return;

		connection.releaseInterface(iface);
		connection.close();
		connection = null;
	}

	/**
	 * Returns -1 without a connection and 0 for null or empty text. Otherwise it returns
	 * bulkTransfer's result, with a one-second timeout. The text is encoded with the platform
	 * default charset.
	 */
	int write(String data) {
		if (connection == null) return -1;
		if (data == null || data.length() == 0) return 0;
		byte[] bytes = data.getBytes();
		int result = connection.bulkTransfer(output, bytes, bytes.length, 1000);
		Main.log("Usb.write: " + bytes[0] + (bytes.length > 1 ? " " + bytes[1] : ""));
		Main.debug("usb", "Usb.write: " + result);
		return result;
	}

	byte[] bytes = new byte[1024];

	/**
	 * Returns null on timeout, on zero bytes, or on any exception, such as one from a null
	 * connection.
	 */
	String read() {
		try {
			int result = connection.bulkTransfer(input, bytes, bytes.length, 1000);
			if (result > 0) return new String(bytes, 0, result);
		} catch (Exception e) {
			Main.log("Usb.read e:" + e.getMessage());
		}
		return null;
	}

	/**
	 * requestWait blocks with no timeout until a request completes; the buffer's position then
	 * gives the byte count. The request is closed on every path.
	 */
	String readw() {
		UsbRequest request = new UsbRequest();
		try {
			request.initialize(connection, input);
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			if (!request.queue(buffer, bytes.length)) return null;
			if (connection.requestWait() == null) return null;
			int position = buffer.position();
			if (position > 0) return new String(bytes, 0, position);
		} catch (Exception e) {
			Main.log("Usb.readw e:" + e.getMessage());
		} finally {
			request.close();
		}
		return null;
	}

	boolean done = false;

	/**
	 * done is cleared first, so listening can restart after close. input must already be set. The
	 * loop exits once the current read returns after close sets done.
	 */
	void listen(final boolean wait) {
		done = false;
		new Thread(new Runnable() {
			public void run() {
				String s;
				Main.log("Usb.listen: " + wait + " " + input.getMaxPacketSize());
				while (!done) {
					s = wait ? readw() : read();
					if (s != null) receive(s);
					try {
						Thread.sleep(150);
					} catch (Exception e) {}
				}
			}
		}).start();
	}

	void listen() {
		listen(false);
	}

	/**
	 * Data that is only whitespace is dropped. context must be a Main for the post to work.
	 */
	void receive(String data) {
		Main.log("Usb.receive: " + data);
		Main.debug("usb", "Usb.receive: " + data);

		data = data.trim();
		if (data.length() > 0) ((Main) context).post(SCRIPT, data);
	}

}
