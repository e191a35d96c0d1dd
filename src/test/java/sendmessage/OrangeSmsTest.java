/*
 * Tests OrangeSms against an HTTP back end started inside the test for each case. Each test calls
 * client first, which starts that back end on a free port and points a new OrangeSms at it; the
 * After method stops it. Assertions read the client's reply text, its public string, solde and
 * DateExpiration fields, and the back end's sent list.
 */
package sendmessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.SmsBackend;
import javafx.application.Platform;
import org.junit.After;
import org.junit.Test;

public class OrangeSmsTest {

    private static final String EXPIRES = "2027-06-30T23:59:59";
    private SmsBackend backend;

    /**
     * Port 0 lets the system pick a free port. The back end is kept in the field because stop and
     * the assertions need it, so every test must call this before anything else.
     */
    private OrangeSms client(int units) throws Exception {
        backend = new SmsBackend(0, units, EXPIRES);
        return new OrangeSms("http://127.0.0.1:" + backend.port() + "/", "id", "secret", "token");
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void sendPostsNumberAndMessage() throws Exception {
        // The message holds & and +, which would split or change a form body unless encoded, so
        // the exact match below shows the text reaches the back end unchanged.
        String reply = client(100).send("+22501020304", "Bonjour & merci + 1").toString();
        assertEquals(1, backend.sent.size());
        assertArrayEquals(new String[] {"+22501020304", "Bonjour & merci + 1"}, backend.sent.get(0));
        assertTrue(reply, reply.contains("\"+22501020304\""));
    }

    @Test
    public void sendStartSendsEachNumberOffTheFxThread() throws Exception {
        OrangeSms sms = client(100);
        // These properties must be set before Platform.startup so the toolkit starts headless;
        // startup may run only once per JVM, so only this test calls it.
        System.setProperty("glass.platform", "Monocle");
        System.setProperty("monocle.platform", "Headless");
        Platform.startup(() -> sms.sendStart(new String[] {"+22501020304", "+22505060708"}, "Bonjour"));
        // Polls at most 100 times every 100 ms, about 10 s, until the reply naming the last number
        // appears, because the sends finish after sendStart has returned on the FX thread.
        for (int i = 0; i < 100 && (sms.string == null || !sms.string.toString().contains("+22505060708")); i++) {
            Thread.sleep(100);
        }
        assertEquals(2, backend.sent.size());
        assertEquals("+22501020304", backend.sent.get(0)[0]);
        assertEquals("+22505060708", backend.sent.get(1)[0]);
        // 100 units less two sends gives 98 in the last reply.
        assertTrue(sms.string.toString(), sms.string.toString().contains("\"availableUnits\":98"));
        // no reply of the first call stays
        StringBuilder[] returned = new StringBuilder[1];
        // The toolkit is already running, so runLater is used, and the one-element array carries
        // the lambda's return value out.
        Platform.runLater(() -> returned[0] = sms.sendStart(new String[] {"+22509101112"}, "Encore"));
        for (int i = 0; i < 100 && (sms.string == null || !sms.string.toString().contains("+22509101112")); i++) {
            Thread.sleep(100);
        }
        assertNull(returned[0]);
        assertEquals(3, backend.sent.size());
    }

    @Test
    public void getSoldeReadsUnitsAndExpiry() throws Exception {
        OrangeSms sms = client(100);
        sms.send("+22501020304", "Bonjour");
        sms.send("+22505060708", "Bonjour");
        // 100 units less two sends gives "98" as text, 98f in solde, and the expiry with its T
        // shown as " à ".
        assertEquals("98", sms.getSolde());
        assertEquals(98f, sms.solde, 0);
        assertEquals("2027-06-30 \u00e0 23:59:59", sms.DateExpiration);
    }

    // error paths
    @Test
    public void unreachableBackEndGivesEmptyReplyAndZero() throws Exception {
        OrangeSms sms = client(100);
        backend.stop();
        // Setting solde to 5 first shows that a failed request leaves it unchanged, while getSolde
        // gives "0" and send gives an empty reply.
        sms.solde = 5;
        assertEquals("", sms.send("+22501020304", "Bonjour").toString());
        assertEquals("0", sms.getSolde());
        assertEquals(5f, sms.solde, 0);
    }

    @Test
    public void errorReplyToSoldeIsReturnedAndKeepsSolde() throws Exception {
        // Here client only starts the back end; the second client has an empty token, which the
        // back end answers with a "no token" error.
        client(100);
        OrangeSms sms = new OrangeSms("http://127.0.0.1:" + backend.port() + "/", "id", "secret", "");
        sms.solde = 5;
        assertTrue(sms.getSolde().contains("no token"));
        assertEquals(5f, sms.solde, 0);
    }

    @Test
    public void accountOutOfUnitsDeliversNothing() throws Exception {
        // With zero units the back end replies with an error and records no SMS.
        String reply = client(0).send("+22501020304", "Bonjour").toString();
        assertTrue(reply, reply.contains("error"));
        assertEquals(0, backend.sent.size());
    }
}
