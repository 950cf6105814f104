/*
 * Bridges a WebView page to a payment terminal through the POSLink library. The page calls send
 * with an action name and a JSON request, the matching POSLink request runs synchronously, and a
 * JSON reply or an empty string goes back by calling the page's gw_pax_event function. Connection
 * settings live in a static CommSetting that only an INIT action creates, so INIT must come before
 * any terminal action; print and cash-drawer actions do not use it. Printing shows the text in a
 * dialog, captures it as a bitmap and sends that to the device printer. Static flags track the
 * listening service and whether navigation keys may be toggled.
 */
package braledex.kiosko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.BatchResponse;
import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ReportRequest;
import com.pax.poslink.ReportResponse;
import com.pax.poslink.broadpos.BroadPOSCommunicator;
import com.pax.poslink.peripheries.MiscSettings;
import com.pax.poslink.peripheries.POSLinkCashDrawer;
import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.ProcessResult;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The instance fields result and dialog hold only the values from the latest send or print call.
 */
public class PAX {

    Context context;
    Main main;

    String result;
    AlertDialog dialog;

    /**
     * True when the last CommType given was AIDL. showNavigationKeys checks it, so keys are
     * toggled only in that mode; being static, it outlives any one PAX instance.
     */
    static boolean aidl;
    /**
     * Whether the listening service is running. It is raised only in the start callback's
     * onSuccess and cleared on stop, so a second stop does nothing.
     */
    static boolean listen;

    /**
     * Shared connection settings, replaced only by an INIT action; every later action reuses them
     * and may change the timeout or connection type. Until the first INIT it is null, and send's
     * use of it throws and is caught there.
     */
    static CommSetting comm;


    /**
     * Starts or stops the listening service, keyed off the listen flag. A start requested before
     * an earlier start has reported success is sent again, because the flag is raised only on
     * success.
     */
    public static void listen(Context context, boolean b) {

        if (b && !listen)
            BroadPOSCommunicator.getInstance(context).startListeningService(
                new BroadPOSCommunicator.StartListenerCallBack() {
                    @Override
                    public void onSuccess() {
                        Main.log("BroadPOSCommunicator.onSuccess");
                        listen = true;
                    }
                    @Override
                    public void onFail(String s) {
                        Main.log("BroadPOSCommunicator.onFail");
                    }
                });

        if (!b && listen) {
            BroadPOSCommunicator.getInstance(context).stopListeningService();
            listen = false;
        }
    }

    /**
     * Enables or disables the home and recent keys. Does nothing unless the connection type is
     * AIDL, and any failure from the settings calls is swallowed.
     */
    static void showNavigationKeys(Context context, boolean b) {

        if (!aidl)
            return;

        try {
            MiscSettings.setHomeKeyEnable(context, b);
            MiscSettings.setRecentKeyEnable(context, b);
        } catch (Exception e) {}
    }

    /**
     * Undoes what INIT can turn on: stops listening and turns navigation keys back on, the latter
     * only in AIDL mode.
     */
    public static void cleanup(Context context) {

        listen(context, false);

        showNavigationKeys(context, true);
    }

    /**
     * Turns on debug logging into Main.pathroot and initialises POSLinkAndroid with the app
     * context before send builds any PosLink object.
     */
    PAX(Main main, WebView view) {

        this.main = main;

        context = main.context;
        this.view = view;

        LogSetting.setLogMode(true);
        LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
        LogSetting.setOutputPath(Main.pathroot);

        POSLinkAndroid.init(context);
    }

    /**
     * Entry point from page JavaScript. A JavascriptInterface method runs off the UI thread, so
     * the blocking ProcessTrans calls happen here and every UI touch goes through view.post in
     * debug and post. Each call ends by posting result to the page, except print and cash-drawer
     * actions (print posts on its own) and an unknown payment action, which post nothing.
     */
    @JavascriptInterface
    public void send(String action, String request) {

        debug(action + " " + request);

        try {
            JsonObject req = JsonObject.readFrom(request);

            // Printer and drawer actions drive the device's own peripherals and never touch comm,
            // so they work before INIT.
            if (action.equals("DAL.PRINT")) {
                print(req.get("PrintData").asString());
                return;
            }

            if (action.equals("DAL.CASHDRAWER")) {
                cashdrawer();
                return;
            }

            // Only INIT resets the settings; fields left out of a later request keep the values
            // set by earlier calls.
            if (action.equals("INIT"))
                comm = new CommSetting();

            if (req.get("TimeOut") != null)
                comm.setTimeOut(req.get("TimeOut").asString());

            if (req.get("CommType") != null) {

                String commtype = req.get("CommType").asString().toUpperCase();

                comm.setType(commtype);

                // Recorded for showNavigationKeys; any other type turns key toggling off.
                aidl = commtype.equals("AIDL");

                comm.setDestIP(req.get("DestIP") == null ? "127.0.0.1" : req.get("DestIP").asString());

                comm.setDestPort(req.get("DestPort") == null ? "10009" : req.get("DestPort").asString());
            }

            // A fresh PosLink is made per call and shares only the static comm.
            PosLink posLink = new PosLink(context);
            posLink.SetCommSetting(comm);

            JsonObject response = new JsonObject();

            // Cleared first so that a branch ending without success posts an empty string rather
            // than an older reply.
            result = "";

            // INIT runs as a manage transaction. On OK it returns the terminal serial number, and
            // with Listen set to On it starts the listener and hides the navigation keys. Code is
            // always included, so a failed INIT still reports its result code.
            if (action.equals("INIT")) {

                ManageRequest manageRequest = new ManageRequest();
                manageRequest.TransType = manageRequest.ParseTransType(action);
                posLink.ManageRequest = manageRequest;

                ProcessTransResult ptResult = posLink.ProcessTrans();
                debug(ptResult.Code.toString() + " " + ptResult.Msg);

                response.add("Code", ptResult.Code.toString());

                if (ptResult.Code.equals(ProcessTransResult.ProcessTransResultCode.OK)) {

                    response.add("SN", posLink.ManageResponse.SN);

                    if (req.get("Listen") != null && req.get("Listen").asString().equals("On")) {

                        listen(context, true);

                        showNavigationKeys(context, false);
                    }
                }

                result = response.toString();

            } else if (action.equals("PRINTER")) {

                // Terminal-side printing: PrintData goes in a manage request and only the result
                // code comes back, unlike DAL.PRINT, which prints locally.
                ManageRequest manageRequest = new ManageRequest();
                manageRequest.TransType = manageRequest.ParseTransType(action);
                manageRequest.PrintData = req.get("PrintData").asString();

                posLink.ManageRequest = manageRequest;

                ProcessTransResult ptResult = posLink.ProcessTrans();

                debug(ptResult.Code.toString() + " " + ptResult.Msg);

                response.add("Code", ptResult.Code.toString());

                result = response.toString();

            } else if (action.equals("LOCALTOTALREPORT")) {

                // Totals can be summed over several card types. CardType is a comma list, and each
                // entry runs as its own report; with no CardType, the single empty entry runs once
                // with CardType left unset.
                ReportRequest reportRequest = new ReportRequest();
                reportRequest.TransType = reportRequest.ParseTransType(action);
                reportRequest.EDCType = reportRequest.ParseEDCType(req.get("EDCType").asString());

                String[] types = { "" };

                if (req.get("CardType") != null)
                    types = req.get("CardType").asString().split(",");

                ProcessTransResult.ProcessTransResultCode code = null;

                int batchnum = 0;
                int creditcount = 0, creditamount = 0;
                int debitcount = 0, debitamount = 0;
                int giftcount = 0, giftamount = 0;
                int ebtcount = 0, ebtamount = 0;
                int cashcount = 0, cashamount = 0;
                int checkcount = 0, checkamount = 0;

                for (int i = 0; i < types.length; i++) {

                    if (types[i].length() > 0)
                        reportRequest.CardType = Integer.parseInt(types[i]);

                    posLink.ReportRequest = reportRequest;

                    ProcessTransResult ptResult = posLink.ProcessTrans();

                    // code holds the latest failure until some type returns OK, and then stays OK.
                    // A failure, then OK, then another failure leaves OK, so totals are posted if
                    // any type succeeded.
                    if (code == null || code != ProcessTransResult.ProcessTransResultCode.OK)
                        code = ptResult.Code;

                    if (ptResult.Code == ProcessTransResult.ProcessTransResultCode.OK) {

                        ReportResponse  r = posLink.ReportResponse;

                        // BatchNum is overwritten, not summed, so the last successful type's batch
                        // number is reported. Blank or missing fields count as zero.
                        if (r.BatchNum != null && r.BatchNum.length() > 0)
                            batchnum = Integer.parseInt(r.BatchNum);

                        // Counts and amounts are summed as integers across types; CreditCount 3
                        // from one type and 2 from another give 5.
                        if (r.CreditCount != null && r.CreditCount.length() > 0)
                            creditcount += Integer.parseInt(r.CreditCount);

                        if (r.CreditAmount != null && r.CreditAmount.length() > 0)
                            creditamount += Integer.parseInt(r.CreditAmount);

                        if (r.DebitCount != null && r.DebitCount.length() > 0)
                            debitcount += Integer.parseInt(r.DebitCount);

                        if (r.DebitAmount != null && r.DebitAmount.length() > 0)
                            debitamount += Integer.parseInt(r.DebitAmount);

                        if (r.GiftCount != null && r.GiftCount.length() > 0)
                            giftcount += Integer.parseInt(r.GiftCount);

                        if (r.GiftAmount != null && r.GiftAmount.length() > 0)
                            giftamount += Integer.parseInt(r.GiftAmount);

                        if (r.EBTCount != null && r.EBTCount.length() > 0)
                            ebtcount += Integer.parseInt(r.EBTCount);

                        if (r.EBTAmount != null && r.EBTAmount.length() > 0)
                            ebtamount += Integer.parseInt(r.EBTAmount);

                        if (r.CashCount != null && r.CashCount.length() > 0)
                            cashcount += Integer.parseInt(r.CashCount);

                        if (r.CashAmount != null && r.CashAmount.length() > 0)
                            cashamount += Integer.parseInt(r.CashAmount);

                        if (r.CHECKCount != null && r.CHECKCount.length() > 0)
                            checkcount += Integer.parseInt(r.CHECKCount);

                        if (r.CHECKAmount != null && r.CHECKAmount.length() > 0)
                            checkamount += Integer.parseInt(r.CHECKAmount);
                    }
                }

                // If no type succeeded, result stays empty.
                if (code == ProcessTransResult.ProcessTransResultCode.OK) {

                    response.add("Code", code.toString());
                    response.add("BatchNum", batchnum);

                    response.add("CreditCount", creditcount);
                    response.add("CreditAmount", creditamount);

                    response.add("DebitCount", debitcount);
                    response.add("DebitAmount", debitamount);

                    response.add("GiftCount", giftcount);
                    response.add("GiftAmount", giftamount);

                    response.add("EBTCount", ebtcount);
                    response.add("EBTAmount", ebtamount);

                    response.add("CashCount", cashcount);
                    response.add("CashAmount", cashamount);

                    response.add("CHECKCount", checkcount);
                    response.add("CHECKAmount", checkamount);

                    result = response.toString();
                }

            } else if (action.equals("LOCALDETAILREPORT")) {

                // Without both bounds, nothing is queried and an empty string is posted.
                if (req.get("FromRefNum") != null && req.get("ToRefNum") != null) {

                    int fromref = req.get("FromRefNum").asInt();
                    int toref = req.get("ToRefNum").asInt();

                    ReportRequest reportRequest = new ReportRequest();
                    reportRequest.TransType = reportRequest.ParseTransType(action);
                    reportRequest.EDCType = reportRequest.ParseEDCType(req.get("EDCType").asString());

                    JsonArray arr = new JsonArray();

                    // One report per reference number, with both bounds included: From 5 To 7
                    // sends RefNum 5, 6 and 7. A From above To sends nothing and posts an empty
                    // array.
                    for (int i = fromref; i <= toref; i++) {

                        reportRequest.RefNum = Integer.toString(i);

                        posLink.ReportRequest = reportRequest;

                        ProcessTransResult ptResult = posLink.ProcessTrans();
                        debug(ptResult.Code.toString() + " " + ptResult.Msg);

                        // Each entry gets a fresh object. Only OK responses with a result code are
                        // appended, so numbers that fail are simply absent from the array.
                        response = new JsonObject();
                        response.add("ReqRefNum", i);

                        if (ptResult.Code == ProcessTransResult.ProcessTransResultCode.OK) {

                            ReportResponse r = posLink.ReportResponse;

                            if (r != null && r.ResultCode != null) {

                                response.add("PaymentType", r.PaymentType);
                                response.add("ResultCode", r.ResultCode);
                                response.set("ResultTxt", r.ResultTxt);
                                response.add("EDCType", r.EDCType);
                                response.add("Timestamp", r.Timestamp);
                                response.add("RefNum", r.RefNum);
                                response.add("ECRRefNum", r.ECRRefNum);
                                response.add("ApprovedAmount", r.ApprovedAmount);
                                response.add("BogusAccountNum", r.BogusAccountNum);
                                response.add("CardType", r.CardType);
                                response.add("AuthCode", r.AuthCode);
                                response.add("ExtData", r.ExtData);

                                arr.add(response);
                            }
                        }
                    }

                    result = arr.toString();
                }

            } else if (action.equals("BATCHCLOSE")) {

                // Batch close returns the terminal's result with credit and debit totals; on
                // failure, result stays empty.
                BatchRequest batchRequest = new BatchRequest();
                batchRequest.TransType = batchRequest.ParseTransType(action);

                posLink.BatchRequest = batchRequest;

                ProcessTransResult ptResult = posLink.ProcessTrans();
                debug(ptResult.Code.toString() + " " + ptResult.Msg);

                if (ptResult.Code == ProcessTransResult.ProcessTransResultCode.OK) {

                    BatchResponse b = posLink.BatchResponse;

                    response.add("ResultCode", b.ResultCode);
                    response.add("ResultTxt", b.ResultTxt);
                    response.add("BatchNum", b.BatchNum);
                    response.add("CreditCount", b.CreditCount);
                    response.add("CreditAmount", b.CreditAmount);
                    response.add("DebitCount", b.DebitCount);
                    response.add("DebitAmount", b.DebitAmount);

                    result = response.toString();
                }

            } else {

                // Any other action is treated as a payment transaction type. TenderType and
                // ECRRefNum are optional for all of them.
                PaymentRequest paymentRequest = new PaymentRequest();
                paymentRequest.TransType = paymentRequest.ParseTransType(action);

                if (req.get("TenderType") != null)
                    paymentRequest.TenderType = paymentRequest.ParseTenderType(req.get("TenderType").asString());

                if (req.get("ECRRefNum") != null)
                    paymentRequest.ECRRefNum = req.get("ECRRefNum").asString();

                if (action.equals("SALE")) {

                    paymentRequest.Amount = req.get("Amount").asString();

                    if (req.get("TipAmt") != null)
                        paymentRequest.TipAmt = req.get("TipAmt").asString();

                    if (req.get("TaxAmt") != null)
                        paymentRequest.TaxAmt = req.get("TaxAmt").asString();

                    if (req.get("CashBackAmt") != null)
                        paymentRequest.CashBackAmt = req.get("CashBackAmt").asString();

                    if (req.get("SurchargeAmt") != null)
                        paymentRequest.SurchargeAmt = req.get("SurchargeAmt").asString();

                    // ExtData is built as tagged fields. A CREDIT sale with TipRequest 1 yields
                    // <SignatureCapture>1</SignatureCapture><GetSign>1</GetSign><TipRequest>1</TipRequest>;
                    // with neither condition, ExtData is left unset.
                    String extdata = "";

                    if (paymentRequest.TenderType == paymentRequest.ParseTenderType("CREDIT")) {
                        extdata += "<SignatureCapture>1</SignatureCapture><GetSign>1</GetSign>";
                    }

                    if (req.get("TipRequest") != null)
                        extdata += "<TipRequest>" + req.get("TipRequest").asInt() + "</TipRequest>";

                    if (extdata.length() > 0)
                        paymentRequest.ExtData = extdata;

                } else if (action.equals("VOID")) {

                    // VOID and ADJUST require OrigRefNum, and ADJUST also needs Amount. A missing
                    // required field throws and is caught below.
                    paymentRequest.OrigRefNum = req.get("OrigRefNum").asString();

                    if (req.get("AuthCode") != null)
                        paymentRequest.AuthCode = req.get("AuthCode").asString();

                } else if (action.equals("ADJUST")) {

                    paymentRequest.Amount = req.get("Amount").asString();
                    paymentRequest.OrigRefNum = req.get("OrigRefNum").asString();

                    if (req.get("AuthCode") != null)
                        paymentRequest.AuthCode = req.get("AuthCode").asString();

                } else if (action.equals("RETURN")) {

                    paymentRequest.Amount = req.get("Amount").asString();

                } else if (action.equals("INQUIRY")) {

                } else {
                    // Unrecognised actions leave without posting anything to the page.
                    return;
                }

                posLink.PaymentRequest = paymentRequest;

                ProcessTransResult ptResult = posLink.ProcessTrans();
                debug(ptResult.Code.toString() + " " + ptResult.Msg);

                if (ptResult.Code == ProcessTransResult.ProcessTransResultCode.OK) {

                    PaymentResponse r = posLink.PaymentResponse;

                    // A missing response or result code leaves result empty.
                    if (r != null && r.ResultCode != null) {

                        response.add("ResultCode", r.ResultCode);
                        response.add("ResultTxt", r.ResultTxt);
                        response.add("Timestamp", r.Timestamp);
                        response.add("RefNum", r.RefNum);
                        response.add("ApprovedAmount", r.ApprovedAmount);
                        response.add("BogusAccountNum", r.BogusAccountNum);

                        // Balances are added only when present, so the page must treat them as
                        // optional.
                        if (r.RemainingBalance != null)
                            response.add("RemainingBalance", r.RemainingBalance);

                        if (r.ExtraBalance != null)
                            response.add("ExtraBalance", r.ExtraBalance);

                        response.add("CardType", r.CardType);
                        response.add("AuthCode", r.AuthCode);
                        response.add("SignData", r.SignData);
                        response.add("ExtData", r.ExtData);

                        // A captured signature is saved under Main.pathroot as the Timestamp, an
                        // underscore and RefNum padded to four digits, e.g. RefNum 42 gives
                        // Timestamp_0042; longer numbers are not cut. A non-numeric RefNum throws
                        // here, and the catch then drops the whole reply.
                        if (r.SignData != null && r.SignData.length() > 0 &&
                        r.RefNum != null && r.RefNum.length() > 0) {

                            int n = Integer.parseInt(r.RefNum);

                            save(r.Timestamp + "_" + String.format("%04d", n), r.SignData);
                        }

                        result = response.toString();
                    }
                }
            }

        } catch (Exception ex) {
            // Logs the exception message, or the action name when the exception has none.
            debug(ex.getMessage() == null ? "Exception: " + action : ex.getMessage());
            // A failure before the clear above must not post the previous request's result.
            result = "";
        }

        debug(result);

        post(result);
    }

    /**
     * Writes data with the platform default charset. Open and write failures are ignored, and the
     * stream is still closed if it was opened.
     */
    void save(String filename, String data) {

        FileOutputStream f = null;

        try {
            f = new FileOutputStream(new File(Main.pathroot, filename));
            f.write(data.getBytes());
        } catch (Exception e) {}

        if (f != null)
            try { f.close(); } catch (Exception e) {}
    }

    /**
     * Runs Main.hideSystemUi on the UI thread; the print dialog's dismiss listener uses it.
     */
    void hideSystemUi() {

        view.post(new Runnable() {
            @Override
            public void run() {

                main.hideSystemUi();
            }
        });
    }

    /**
     * Delivers message to the page by calling gw_pax_event on the UI thread, hiding the system UI
     * and navigation keys again first.
     */
    void post(String message) {

        // escape for use inside a single-quoted JavaScript string
        final String arg = message == null ? null : message.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");

        view.post(new Runnable() {
            @Override
            public void run() {

                main.hideSystemUi();

                showNavigationKeys(context, false);

                view.loadUrl("javascript:gw_pax_event('" + arg + "')");
            }
        });
    }

    /**
     * Queues the message to Main.debug under the pax tag on the UI thread, so send can call it
     * from its own thread.
     */
    void debug(String message) {

        view.post(new Runnable() {
            @Override
            public void run() {

                Main.debug("pax", message);
            }
        });
    }

    /**
     * Prints text on the device printer. It shows the text in a dialog, captures the laid-out view
     * as a bitmap once layout finishes, and prints that bitmap. The page hears back through post:
     * an empty string on success, an error text otherwise.
     */
    void print(String text) {

        // Cleared so the outer catch dismisses only a dialog created by this call.
        dialog = null;

        try {
            // Three trailing newlines add blank space below the text in the printed image.
            text += "\n";

            text += "\n";
            text += "\n";

            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View dialogView = inflater.inflate(R.layout.print, null);

            ((TextView) dialogView.findViewById(R.id.text)).setText(text);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setCancelable(true);

            builder.setView(dialogView);

            dialog = builder.show();

            // Fixed dialog size in pixels; the captured bitmap takes the size of the inner view
            // after layout, not these values.
            int w = 600;
            int h = 400;

            dialog.getWindow().setLayout(w, h);

            // Dismissal for any reason hides the system UI again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    hideSystemUi();
                }
            });

            // The capture must wait for layout, because before it the view has zero width and
            // height. The listener removes itself so the capture runs only once.
            dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new
                    ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            try {
                                dialogView.getViewTreeObserver().
                                removeOnGlobalLayoutListener(this);

                                ViewGroup viewgroup = (ViewGroup) dialogView.findViewById(R.id.view);

                                int w = viewgroup.getWidth();
                                int h = viewgroup.getHeight();

                                // The white fill comes first so that transparent parts of the view
                                // come out white in the image.
                                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                                bitmap.eraseColor(Color.WHITE);

                                Canvas canvas = new Canvas(bitmap);
                                viewgroup.draw(canvas);

                                ImageView imageview = (ImageView) dialogView.findViewById(R.id.image);

                                imageview.setImageBitmap(bitmap);

                                // The live text is swapped for its image, and the label changes to
                                // a wait message.
                                viewgroup.setVisibility(View.GONE);

                                TextView textview = (TextView) dialogView.findViewById(R.id.label);

                                textview.setText("Printing... Please wait.");

                                // Printing is queued as a later task on the UI thread instead of
                                // running inside the layout callback.
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            POSLinkPrinter printer = POSLinkPrinter.
                                                getInstance(context);

                                            // Sets gray (darkness) level
                                            printer.setGray(500);

                                            // Prints one copy of the bitmap. Both callbacks close
                                            // the dialog and report to the page, with an empty
                                            // string meaning success.
                                            printer.print(bitmap, 1, new POSLinkPrinter.PrintListener() {
                                                @Override
                                                public void onSuccess() {

                                                    dialog.dismiss();
                                                    post("");
                                                }
                                                @Override
                                                public void onError(ProcessResult processResult) {

                                                    String result = "Error: " + processResult.getCode() +
                                                    " " + processResult.getMessage();

                                                    Main.log("PAX.print: " + result);

                                                    dialog.dismiss();
                                                    post(result);
                                                }
                                            }, new boolean[0]);

                                        } catch (Throwable e) {

                                            String result = "Exception: " + e.getMessage();

                                            Main.log("PAX.print: " + result);

                                            dialog.dismiss();
                                            post(result);
                                        }
                                    }
                                });

                            } catch (Throwable e) {

                                String result = "Exception: " + e.getMessage();

                                Main.log("PAX.print: " + result);

                                dialog.dismiss();
                                post(result);
                            }
                        }
                    });
        } catch (Throwable e) {

            // Writes the shared result field, unlike the inner handlers' locals, so it overwrites
            // the last send reply.
            result = "Exception: " + e.getMessage();

            Main.log("PAX.print: " + result);

            if (dialog != null)
                dialog.dismiss();

            post(result);
        }
    }

    /**
     * Opens the cash drawer; errors are ignored and nothing is posted to the page.
     */
    void cashdrawer() {

        try {
            POSLinkCashDrawer cd = POSLinkCashDrawer.getInstance(context);

            cd.open();

        } catch (Exception e) {}
    }

    /**
     * The WebView used for every UI-thread post and for calling back into the page.
     */
    WebView view;
}
