/*
 * Runs gw_pax.send against a Terminal on a free port. Each call goes through raw(), which swaps '
 * for ", sends, and cuts the JSON out of the last loaded URL. up() starts the terminal and Main
 * and clears the static PAX.listen. down() closes the terminal. Most tests call INIT first and
 * then check the JSON answers of sales, adjustments, reports and batch closing.
 */
package braledex.kiosko;

import static org.junit.Assert.*;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.pax.poslink.peripheries.MiscSettings;
import com.pax.poslink.peripheries.POSLinkCashDrawer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.Terminal;

/** gw_pax.send as the page calls it, against the terminal stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public class PaxTest {
    Terminal t;
    Main main;
    PAX pax;
    int port;

    @Before public void up() throws Exception {
        // Port 0 lets the terminal take a free port.
        t = new Terminal(0);
        port = t.port();
        main = Host.start();
        pax = (PAX) Host.js(main, "gw_pax");
        // PAX.listen is static and would carry over from an earlier test.
        PAX.listen = false;
    }

    @After public void down() {
        t.close();
    }

    /** What gw_pax_event got; ' in json stands for ". */
    String raw(String action, String json) {
        pax.send(action, json.replace('\'', '"'));
        String u = Host.url(main);
        // The URL is "javascript:gw_pax_event('" (25 characters), the JSON, then "')" (2
        // characters).
        return u.substring(25, u.length() - 2);
    }

    JsonObject send(String action, String json) {
        return Json.parse(raw(action, json)).asObject();
    }

    JsonObject init(String type, String more) {
        return send("INIT", "{'CommType':'" + type + "','DestIP':'127.0.0.1','DestPort':'" + port
                + "','TimeOut':'5000'" + more + "}");
    }

    JsonObject sale(String tender, int cents) {
        return send("SALE", "{'TenderType':'" + tender + "','Amount':'" + cents + "'}");
    }

    static String s(JsonObject o, String name) {
        return o.getString(name, null);
    }

    int balance(String tender) {
        return Integer.parseInt(s(send("INQUIRY", "{'TenderType':'" + tender + "'}"), "RemainingBalance"));
    }

    JsonObject totals(String more) {
        return send("LOCALTOTALREPORT", "{'EDCType':'CREDIT'" + more + "}");
    }

    @Test public void initAnswersSerial() {
        JsonObject r = init("TCP", "");
        assertEquals("OK", s(r, "Code"));
        assertEquals(t.sn, s(r, "SN"));
    }

    @Test public void initListensAndLocksKeysOnlyForAidl() {
        MiscSettings.homeKey = MiscSettings.recentKey = true;
        init("TCP", ",'Listen':'On'");
        // Listen 'On' over TCP sets PAX.listen but leaves both keys on.
        assertTrue(PAX.listen);
        assertTrue(MiscSettings.homeKey && MiscSettings.recentKey);
        PAX.listen = false;
        init("AIDL", ",'Listen':'on'");
        // Lowercase 'on' does not count.
        assertFalse(PAX.listen);
        init("AIDL", ",'Listen':'On'");
        assertTrue(PAX.listen);
        // Only AIDL with 'On' turns the home and recent keys off.
        assertFalse(MiscSettings.homeKey || MiscSettings.recentKey);
    }

    @Test public void creditSaleSavesSignature() throws Exception {
        init("TCP", "");
        JsonObject r = send("SALE", "{'TenderType':'CREDIT','Amount':'1000','TipAmt':'150','TaxAmt':'80',"
                + "'CashBackAmt':'0','SurchargeAmt':'25','ECRRefNum':'7','TipRequest':1}");
        assertEquals("000000", s(r, "ResultCode"));
        // Amount 1000 plus tip 150 plus surcharge 25 gives 1175; tax 80 and a zero cash back are
        // not added.
        assertEquals("1175", s(r, "ApprovedAmount"));
        assertEquals("VISA", s(r, "CardType"));
        assertEquals("************1111", s(r, "BogusAccountNum"));
        // The signature file is named after the answer's Timestamp plus _0001 in pathroot.
        File f = new File(Main.pathroot, s(r, "Timestamp") + "_0001");
        assertEquals(s(r, "SignData"), new String(Files.readAllBytes(f.toPath())));
        // A debit sale returns a JSON null SignData.
        assertTrue(sale("DEBIT", 500).get("SignData").isNull());
    }

    @Test public void voidAdjustReturnInquiry() {
        init("TCP", "");
        // Works relative to the gift balance the terminal reports first.
        int before = balance("GIFT");
        sale("GIFT", 500);
        assertEquals(before - 500, balance("GIFT"));
        String adjust = "{'TenderType':'GIFT','OrigRefNum':'1','Amount':'700'}";
        assertEquals("700", s(send("ADJUST", adjust), "ApprovedAmount"));
        // Adjusting ref 1 from 500 to 700 lowers the balance by 700 in all.
        assertEquals(before - 700, balance("GIFT"));
        assertEquals("000000", s(send("VOID", "{'OrigRefNum':'1'}"), "ResultCode"));
        assertEquals(before, balance("GIFT"));
        // A second void of the same ref fails.
        assertNotEquals("000000", s(send("VOID", "{'OrigRefNum':'1'}"), "ResultCode"));
        JsonObject r = send("RETURN", "{'TenderType':'CREDIT','Amount':'300'}");
        // The return gets the next ref, 2.
        assertEquals("2", s(r, "RefNum"));
        assertEquals("300", s(r, "ApprovedAmount"));
    }

    @Test public void totalsSumCardTypes() {
        init("TCP", "");
        sale("CREDIT", 1000);
        sale("CREDIT", 250);
        sale("DEBIT", 400);
        JsonObject r = totals(",'CardType':'1,2'");
        // Cards 1 and 2 cover both credit sales, 1000 + 250 = 1250. EDCType CREDIT counts no
        // debit.
        assertEquals(2, r.getInt("CreditCount", 0));
        assertEquals(1250, r.getInt("CreditAmount", 0));
        assertEquals(0, r.getInt("DebitCount", -1));
        assertEquals(1, r.getInt("BatchNum", 0));
        // Only the 250 sale matches card type 2.
        assertEquals(250, totals(",'CardType':'2'").getInt("CreditAmount", 0));
    }

    @Test public void detailLeavesOutUnknownRefNum() {
        init("TCP", "");
        for (int i = 0; i < 6; i++)
            sale("CASH", 100 + i);
        JsonArray a = Json.parse(raw("LOCALDETAILREPORT", "{'EDCType':'ALL','FromRefNum':5,'ToRefNum':7}")).asArray();
        assertEquals(2, a.size());
        // Six cash sales take refs 1 to 6 with amounts 100 to 105. The range 5 to 7 returns refs 5
        // and 6, and ref 7 is left out.
        assertEquals(6, a.get(1).asObject().getInt("ReqRefNum", 0));
        assertEquals("105", s(a.get(1).asObject(), "ApprovedAmount"));
    }

    @Test public void batchCloseStartsNewBatch() {
        init("TCP", "");
        sale("CREDIT", 1000);
        sale("DEBIT", 400);
        JsonObject r = send("BATCHCLOSE", "{}");
        assertEquals("1", s(r, "BatchNum"));
        assertEquals("1000", s(r, "CreditAmount"));
        assertEquals("400", s(r, "DebitAmount"));
        r = totals("");
        // After closing batch 1, the totals show batch 2 with no sales.
        assertEquals(2, r.getInt("BatchNum", 0));
        assertEquals(0, r.getInt("CreditCount", -1));
    }

    @Test public void printerPrintsAndLogs() {
        init("TCP", "");
        assertEquals("OK", s(send("PRINTER", "{'PrintData':'Hello'}"), "Code"));
        assertEquals("[Hello]", t.printed.toString());
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The printed text also goes to today's POSLink log.
        assertTrue(Main.logs_get("POSLink" + day + ".log").contains("Hello"));
    }

    @Test public void cashDrawerOpens() {
        int n = POSLinkCashDrawer.getInstance(main).opened;
        pax.send("DAL.CASHDRAWER", "{}");
        assertEquals(n + 1, POSLinkCashDrawer.getInstance(main).opened);
    }

    /** Before INIT, and with nothing listening on DestPort (a bound socket keeps others off it). */
    @Test public void failuresPostEmpty() throws Exception {
        // With no connection set, SALE posts an empty event.
        PAX.comm = null;
        String sale = "{'TenderType':'CREDIT','Amount':'100'}";
        assertEquals("", raw("SALE", sale));
        // A bound socket that never listens keeps its port taken and refusing, so INIT to it
        // fails.
        Socket none = new Socket();
        none.bind(new InetSocketAddress("127.0.0.1", 0));
        port = none.getLocalPort();
        assertEquals("ERROR", s(init("TCP", ""), "Code"));
        // Malformed JSON also gives an empty event.
        assertEquals("", raw("VOID", "{"));
        assertEquals("", raw("SALE", sale));
        none.close();
    }
}
