// Replacement of POSLink's PosLink: sends the request that is set to the terminal at DestIP:DestPort (one JSON
// line of its public fields plus its kind, whatever the CommType) and fills the matching response from the
// JSON line that comes back.
package com.pax.poslink;

import android.content.Context;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PosLink {

    /** The codes of transaction types and of tenders (EDC types) are their places in these lists. */
    static final List<String> TRANS = Arrays.asList("INIT", "PRINTER", "SALE", "VOID", "ADJUST", "RETURN", "INQUIRY",
            "LOCALTOTALREPORT", "LOCALDETAILREPORT", "BATCHCLOSE");
    static final List<String> TENDERS = Arrays.asList("ALL", "CREDIT", "DEBIT", "GIFT", "EBT", "CASH", "CHECK");

    public ManageRequest ManageRequest;
    public ManageResponse ManageResponse;
    public PaymentRequest PaymentRequest;
    public PaymentResponse PaymentResponse;
    public ReportRequest ReportRequest;
    public ReportResponse ReportResponse;
    public BatchRequest BatchRequest;
    public BatchResponse BatchResponse;

    CommSetting comm;

    public PosLink(Context context) {
    }

    public void SetCommSetting(CommSetting comm) {
        this.comm = comm;
    }

    /**
     * Each call opens a new TCP socket, writes one line, reads one line and closes the socket; a
     * timeout while connecting leaves the code at ERROR, and only a timeout on an open connection
     * gives TimeOut.
     */
    public ProcessTransResult ProcessTrans() {

        ProcessTransResult result = new ProcessTransResult();
        result.Code = ProcessTransResult.ProcessTransResultCode.ERROR;

        Object request = ManageRequest != null ? ManageRequest : PaymentRequest != null ? PaymentRequest :
                ReportRequest != null ? ReportRequest : BatchRequest;

        Socket socket = new Socket();
        try {
            JsonObject out = new JsonObject().add("kind", request.getClass().getSimpleName());
            for (Field f : request.getClass().getFields())
                if (f.get(request) != null)
                    out.add(f.getName(), f.get(request).toString());
            log(out.toString());

            if (comm == null) {
                result.Msg = "no comm setting";
            } else {
                int timeout = Integer.parseInt(comm.timeOut == null ? "60000" : comm.timeOut);
                socket.connect(new InetSocketAddress(comm.destIP, Integer.parseInt(comm.destPort)), timeout);
                socket.setSoTimeout(timeout);
                socket.getOutputStream().write((out + "\n").getBytes("UTF-8"));
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
                JsonObject in = Json.parse(line).asObject();

                Object response = Class.forName(request.getClass().getName().replace("Request", "Response")).newInstance();
                for (Field f : response.getClass().getFields())
                    if (in.get(f.getName()) != null)
                        f.set(response, in.get(f.getName()).asString());
                getClass().getField(response.getClass().getSimpleName()).set(this, response);

                result.Code = ProcessTransResult.ProcessTransResultCode.OK;
                result.Msg = line;
            }
        } catch (SocketTimeoutException e) {
            if (socket.isConnected())
                result.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
            result.Msg = e.toString();
        } catch (Exception e) {
            result.Msg = e.toString();
        }
        try { socket.close(); } catch (Exception e) { ; }

        log(result.Code + " " + result.Msg);
        return result;
    }

    /** With log mode on, appends the line to the day's POSLink log in the output path. */
    static void log(String line) {

        if (!LogSetting.mode)
            return;

        Date now = new Date();
        try {
            FileWriter w = new FileWriter(new File(LogSetting.path,
                    "POSLink" + new SimpleDateFormat("yyyyMMdd").format(now) + ".log"), true);
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + " " + line + "\n");
            w.close();
        } catch (Exception e) { ; }
    }
}
