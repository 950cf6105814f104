// Plain stand-in for the payment terminal (a device): a TCP server on 127.0.0.1 that answers each POSLink request,
// one JSON line each way, from what it is sent and what it holds (serial number, cards, balances, open batch).
package terminal;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class Terminal {

    /** Codes on the wire are places in these lists. */
    static final List<String> TRANS = Arrays.asList("INIT", "PRINTER", "SALE", "VOID", "ADJUST", "RETURN", "INQUIRY",
            "LOCALTOTALREPORT", "LOCALDETAILREPORT", "BATCHCLOSE");
    static final List<String> TENDERS = Arrays.asList("ALL", "CREDIT", "DEBIT", "GIFT", "EBT", "CASH", "CHECK");
    /** Report field names per tender. */
    static final String[] TOTALS = { "", "Credit", "Debit", "Gift", "EBT", "Cash", "CHECK" };
    /** Its cards, used by turns; CardType n in a report is the n-th. */
    static final String[][] CARDS = { { "VISA", "4111111111111111" }, { "MASTERCARD", "5454545454545454" },
            { "AMEX", "371449635398431" } };

    public final String sn;
    /** What PRINTER printed. */
    public final List<String> printed = new ArrayList<String>();
    /** Balances per tender; gift and EBT cards start with some. */
    final long[] balance = { 0, 0, 0, 10000, 20000, 0, 0 };
    final List<JsonObject> batch = new ArrayList<JsonObject>();
    final Random random = new Random();
    final ServerSocket server;
    int refnum, batchnum = 1, turn;

    public Terminal(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // A device keeps one serial number, but this stub draws a new random ten-digit one each
        // time it is built.
        sn = String.format("%010d", random.nextInt(1000000000));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() {
        try { server.close(); } catch (IOException e) { ; }
    }

    /** One request a connection; a request it can't read gets no answer. */
    void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                // A real terminal speaks POSLink's framed protocol, but this stub reads one UTF-8
                // JSON line and answers with one.
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
                s.getOutputStream().write((answer(Json.parse(line).asObject()) + "\n").getBytes("UTF-8"));
            } catch (Exception e) { ; }
        }
    }

    JsonObject answer(JsonObject req) {
        String trans = TRANS.get(Integer.parseInt(req.getString("TransType", "")));
        int tender = Integer.parseInt(req.getString("TenderType", req.getString("EDCType", "0")));
        JsonObject a = new JsonObject();

        if (trans.equals("INIT"))
            return ok(a).add("SN", sn);

        if (trans.equals("PRINTER")) {
            printed.add(req.getString("PrintData", ""));
            // Nothing reaches paper: the text is only kept in printed and written to standard
            // output.
            System.out.println("Terminal prints: " + req.getString("PrintData", ""));
            return ok(a);
        }

        if (trans.equals("SALE") || trans.equals("RETURN")) {
            long amount = cents(req, "Amount") + cents(req, "TipAmt") + cents(req, "CashBackAmt")
                    + cents(req, "SurchargeAmt");
            // The card is not read from a customer as on a real terminal: tenders below 5 take the
            // next entry of CARDS in turn, and cash and check get none.
            String[] card = tender < 5 ? CARDS[turn++ % CARDS.length] : new String[] { "", "" };
            JsonObject t = new JsonObject().add("PaymentType", trans).add("EDCType", TENDERS.get(tender))
                    .add("RefNum", "" + ++refnum).add("ECRRefNum", req.getString("ECRRefNum", ""))
                    .add("Timestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                    .add("AuthCode", String.format("%06d", random.nextInt(1000000))).add("ApprovedAmount", "" + amount)
                    .add("CardType", card[0]).add("BogusAccountNum", card[1].replaceAll("\\d(?=\\d{4})", "*"));
            batch.add(t);
            balance[tender] -= signed(t);
            a = ok(new JsonObject(t));
            if (tender == 1 && trans.equals("SALE") && req.getString("ExtData", "").contains("<GetSign>1</GetSign>"))
                a.add("SignData", sign(refnum));
            return tender == 3 || tender == 4 ? a.add("RemainingBalance", "" + balance[tender]) : a;
        }

        if (trans.equals("VOID") || trans.equals("ADJUST")) {
            JsonObject t = find(req.getString("OrigRefNum", ""), 0);
            if (t == null || t.getString("PaymentType", "").equals("VOID"))
                return a.add("ResultCode", "100001").add("ResultTxt", "NOT FOUND");
            int i = TENDERS.indexOf(t.getString("EDCType", ""));
            balance[i] += signed(t);
            if (trans.equals("VOID"))
                t.set("PaymentType", "VOID");
            else
                t.set("ApprovedAmount", "" + cents(req, "Amount"));
            balance[i] -= signed(t);
            return ok(new JsonObject(t));
        }

        if (trans.equals("INQUIRY")) {
            if (tender != 3 && tender != 4)
                return a.add("ResultCode", "100002").add("ResultTxt", "NOT SUPPORTED");
            return ok(a).add("RemainingBalance", "" + balance[tender]);
        }

        if (trans.equals("LOCALDETAILREPORT")) {
            JsonObject t = find(req.getString("RefNum", ""), tender);
            return t == null ? a : ok(new JsonObject(t));
        }

        int card = Integer.parseInt(req.getString("CardType", "0"));
        a = ok(a).add("BatchNum", "" + batchnum);
        for (int i = 1; i < TOTALS.length; i++) {
            long count = 0, amount = 0;
            for (JsonObject t : batch)
                if (TENDERS.indexOf(t.getString("EDCType", "")) == i && (tender == 0 || tender == i)
                        && (card == 0 || t.getString("CardType", "").equals(CARDS[card - 1][0]))
                        && !t.getString("PaymentType", "").equals("VOID")) {
                    count++;
                    amount += signed(t);
                }
            a.add(TOTALS[i] + "Count", "" + count).add(TOTALS[i] + "Amount", "" + amount);
        }

        if (trans.equals("BATCHCLOSE")) {
            batch.clear();
            batchnum++;
        }
        return a;
    }

    /** The transaction of the open batch with that RefNum and tender (0: any). */
    JsonObject find(String ref, int tender) {
        for (JsonObject t : batch)
            if (t.getString("RefNum", "").equals(ref) && (tender == 0 || t.getString("EDCType", "").equals(TENDERS.get(tender))))
                return t;
        return null;
    }

    static JsonObject ok(JsonObject a) {
        return a.add("ResultCode", "000000").add("ResultTxt", "OK");
    }

    static long cents(JsonObject req, String name) {
        return Long.parseLong(req.getString(name, "0"));
    }

    /** What a transaction takes from the card: a sale its amount, a return less, a void nothing. */
    static long signed(JsonObject t) {
        long amount = Long.parseLong(t.getString("ApprovedAmount", "0"));
        String type = t.getString("PaymentType", "");
        return type.equals("SALE") ? amount : type.equals("RETURN") ? -amount : 0;
    }

    /** The signature drawn on its pad: points x,y joined by ^. */
    static String sign(int refnum) {
        // A real terminal captures what the customer draws, but here the points come from a Random
        // seeded with refnum, so the same RefNum always gives the same signature.
        Random r = new Random(refnum);
        String s = "";
        for (int i = 0; i < 8; i++)
            s += (i > 0 ? "^" : "") + r.nextInt(300) + "," + r.nextInt(100);
        return s;
    }
}
