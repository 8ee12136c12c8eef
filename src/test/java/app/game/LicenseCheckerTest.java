/*
 * Runs LicenseChecker against Play's local servers and a temporary HttpServer. The tests cover the
 * state and code of refused checks, news storage keyed by a stored code, the dialog for each state
 * and code, a request's byte layout, and dialogs asked for off the main thread. Several tests set
 * global GameState fields (gameThread, initialized, cacheDir), and the packet test also sets a
 * system property for the server address.
 */
package app.game;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import game.engine.ByteCodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LicenseCheckerTest extends GameTest {

    @Test
    public void theLicenceServerRefusesNoSerialWithCode1AndASerialWithCode2() throws Exception {
        Play.startServers(true);
        LicenseChecker checker = new LicenseChecker();
        // An empty serial gives state 91 with code 1. The state is reset before the typed serial,
        // which gives code 2.
        checker.checkSerial("");
        assertEquals(91, checker.getLicenseState());
        assertEquals(1, checker.getResultCode());
        checker.resetLicenseState();
        checker.checkSerial("ABCDEFGH12345678");
        assertEquals(91, checker.getLicenseState());
        assertEquals(2, checker.getResultCode());
    }

    @Test
    public void newsAreStoredForAnOldCodeAndNothingIsStoredForTheNewestCode() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File news = new File(dir, "news.dat");
        Play.startServers(false);
        Play.storeSafeMode();
        Play.start(true);
        // Waits up to 10 s for the start's own news request to store its code, so it cannot write
        // news.dat after the delete.
        for (int i = 0; i < 100 && !new File(dir, "news_code.dat").exists(); i++) {
            Play.waitSeconds(0.1); // the start's own request
        }
        news.delete();
        // With code 1 stored, code 1 writes nothing and code 0 writes the news, while the stored
        // code stays 1.
        fetchNews(1);
        assertFalse(news.exists());
        fetchNews(0);
        assertTrue(new String(Files.readAllBytes(news.toPath()), StandardCharsets.UTF_8).contains("Welcome to EGGGZ Lite!"));
        assertEquals(1, ByteCodec.fileCode("news_code.dat"));
    }

    private void fetchNews(int code) throws Exception {
        LicenseChecker checker = new LicenseChecker();
        checker.queueNewsRequest(code, (byte) 0, (byte) 5);
        checker.submitSerial(""); // the thread answers it after the news, in the same pass
        checker.start();
        // State 2 marks the pass as done, and the wait is capped at 20 s.
        for (int i = 0; i < 200 && checker.getLicenseState() != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, checker.getLicenseState());
    }

    @Test
    public void licenceResultsStartTheGameOrSayWhyItExits() throws Exception {
        Play.startServers(false);
        Play.storeSafeMode();
        Play.start(false);
        for (int i = 0; i < 200 && !GameState.initialized; i++) {
            Play.waitSeconds(0.1); // no licence server: state 2, and with a network the game runs
        }
        assertTrue(GameState.initialized);
        // says[code] is the text expected for that result code under state 91.
        String[] says = {"Unknown error.", "Please enter your serial without spaces", "This serial is not valid.", "already in use",
                "another application", "Unknown serial.", "not valid anymore"};
        for (int code = 0; code < 7; code++) {
            assertTrue(result(91, code).contains(says[code]));
        }
        // initialized is cleared so that state 90 with code 0 is seen to set it again, with no
        // dialog.
        GameState.initialized = false;
        assertFalse(result(90, 0).contains("dialog"));
        assertTrue(GameState.initialized);
        assertTrue(result(90, 4).contains("Unknown error."));
    }

    private String result(final int state, final int code) {
        // Installs a checker with a fixed state and code and shows its result. It then runs the
        // main looper and returns only the log lines added since the call.
        int seen = Play.log.size();
        GameState.gameThread = new LicenseChecker() {
            public int getLicenseState() {
                return state;
            }

            public int getResultCode() {
                return code;
            }
        };
        GameState.gameThread.showLicenseResult();
        // The dialogs are posted to the main looper, so they appear in the log only after this
        // runs.
        Play.idle();
        return Play.log.subList(seen, Play.log.size()).toString();
    }

    @Test
    public void aLicencePacketCarriesTypeDeviceSerialAndStepUnderItsChecksum() throws Exception {
        final byte[][] body = new byte[1][];
        // Port 0 lets the system pick a free loopback port. The handler keeps the raw body and
        // answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            body[0] = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The checker sends its request to this address.
        System.setProperty("egggz.licence.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        GameState.cacheDir = "device1";
        try {
            new LicenseChecker().checkSerial("ABCDEFGH12345678");
        } finally {
            server.stop(0);
        }
        // The body carries two characters per byte, so n is half its length, and readChars
        // rebuilds the n bytes.
        int n = body[0].length / 2;
        byte[] w = new byte[n];
        ByteCodec.readChars(new String(body[0], StandardCharsets.ISO_8859_1).toCharArray(), w, n);
        // The last 4 bytes are the checksum over the first n - 4. The 4 before them are the key
        // that decrypts the first n - 8.
        assertEquals(ByteCodec.checksum(w, n - 4), ByteCodec.readInt(w, n - 4));
        ByteCodec.decrypt(w, ByteCodec.copyBytes(w, n - 8, 4), n - 8);
        // After decryption: the int 90 at 0, the device field from 4 (7 bytes of cacheDir), the
        // serial at 22 to 37, and step 5 at 38. That makes 42 bytes plus 8 trailing.
        assertEquals(90, ByteCodec.readInt(w, 0));
        assertEquals("device1", new String(w, 4, 7, StandardCharsets.ISO_8859_1));
        assertEquals("ABCDEFGH12345678", new String(w, 22, 16, StandardCharsets.ISO_8859_1));
        assertEquals(5, ByteCodec.readInt(w, 38));
        assertEquals(42 + 8, n);
    }

    @Test
    public void dialogsAskedForOffTheUiThreadShowOnTheMainLooper() throws Exception {
        Play.startServers(false);
        Play.storeSafeMode();
        main activity = Play.start(true);
        closeSafeModeInfo();
        // From a plain thread the dialog is only posted, so it is logged only after Play.idle runs
        // the main looper.
        Thread game = new Thread(() -> ByteCodec.showDialog("Hello", 9));
        game.start();
        game.join();
        assertFalse(said("dialog: Hello"));
        Play.idle();
        assertTrue(said("dialog: Hello [OK]"));
        Play.press("neutral");
        // showErrorExit posts the same way, and its OK finishes the activity.
        game = new Thread(() -> ByteCodec.showErrorExit("Bye"));
        game.start();
        game.join();
        Play.idle();
        assertTrue(said("dialog: Bye [OK]"));
        Play.press("neutral");
        assertTrue(activity.isFinishing());
    }
}
