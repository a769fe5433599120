package ch.weltador.comm.protocols.iec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ch.weltador.comm.tools.iecterm.IECTermStart;
import ch.weltador.comm.tools.iecterm.IecPortAdapter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine through the binder, joined as IecServiceConnection and IECTermActivity join it, on
 * lines that answer with a fixed script.
 */
@RunWith(RobolectricTestRunner.class)
public class IECProtocolServiceTest {
    private final List<String> messages = new ArrayList<>();
    private final List<ServerSocket> lines = new ArrayList<>();
    private IECProtocolCommand result;
    private IECProtocolBinder binder;

    @Before
    public void bind() {
        IECProtocolService service = Robolectric.buildService(IECProtocolService.class).create().get();
        binder = (IECProtocolBinder) service.onBind(new Intent());
        binder.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                for (String key : msg.getData().keySet()) {
                    if (msg.what == 2020) result = (IECProtocolCommand) msg.getData().getParcelable(key);
                    else messages.add(msg.what + " " + msg.getData().getString(key));
                }
            }
        });
        binder.setPhyIo(new IecPortAdapter(RuntimeEnvironment.getApplication()));
    }

    @After
    public void close() throws Exception {
        for (ServerSocket line : lines) line.close();
    }

    /**
     * A line on a free loopback port; 100 ms after the first request line it sends the script, so
     * the answer arrives only within the timeouts.
     */
    private String line(String script) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        lines.add(server);
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                while (in.read() != '\n') { }
                Thread.sleep(100);
                s.getOutputStream().write(script.getBytes(StandardCharsets.ISO_8859_1));
                while (in.read() >= 0) { }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
        return "localhost:" + server.getLocalPort();
    }

    private static String stxBlock(String data) {
        int bcc = 0x03;
        for (char c : data.toCharArray()) bcc ^= c;
        return "\u0002" + data + "\u0003" + (char) bcc;
    }

    private void settings(String endpoint, int maxBaud) {
        IECProtocolSettings settings = new IECProtocolSettings();
        settings.setIoEndpoint(endpoint);
        settings.setMaxBaud(maxBaud);
        settings.setResponseTime(0);
        settings.setFirstByteTimeout(300);
        settings.setInterByteTimeout(300);
        binder.setSettings(settings);
        messages.clear();
    }

    private List<String> readout(String endpoint, int maxBaud) throws Exception {
        settings(endpoint, maxBaud);
        binder.execute(new IECProtocolCommand());
        IECTermStart.runUntilDone();
        return messages;
    }

    @Test
    public void readoutWithoutStxHasNoChecksumAndKeepsTheStartBaud() throws Exception {
        List<String> trace = readout(line("/ABC0METER\r\n1.8.0(12.5*kWh)\r\n!\r\n"), 9600);
        assertTrue(trace.toString(), trace.contains("2011 \u0006000\r\n"));
        assertEquals(1, trace.stream().filter(m -> m.startsWith("2000 Baud rate")).count());
        assertTrue(trace.toString(), trace.contains("2000 Readout completed"));
        // the first byte is reported once, with its line, and not again with the closing CR LF
        assertEquals(List.of("2010 /ABC0METER\r\n", "2010 1.8.0(12.5*kWh)\r\n", "2010 !", "2010 \r\n"),
                trace.stream().filter(m -> m.startsWith("2010")).collect(Collectors.toList()));
        IECProtocolDataSet dataSet = (IECProtocolDataSet) result.getDataSets().get(0);
        assertEquals("1.8.0(12.5*kWh)", dataSet.toString());
    }

    @Test
    public void baudIsTheLowerOfTheMetersOfferAndTheMaxBaud() throws Exception {
        List<String> trace = readout(line("/ABC5METER\r\n" + stxBlock("1.8.0(1)\r\n!\r\n")), 4800);
        assertTrue(trace.toString(), trace.contains("2011 \u0006040\r\n"));
        assertTrue(trace.toString(), trace.contains("2000 Baud rate 4800"));
        assertTrue(trace.toString(), trace.contains("2000 Readout completed"));
    }

    @Test
    public void eachErrorIsReportedAndFreesThePort() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        lines.add(silent);
        String[][] cases = {
            { "", "1999 No IO endpoint is set" },
            { "localhost:" + closed.getLocalPort(), "1999 Cannot open IO endpoint localhost:" + closed.getLocalPort() },
            { "localhost:" + silent.getLocalPort(), "2999 Timeout occurred" },
            { line("/ABC0METER\r\n\u00021(2)\r\n!\r\nX"), "2999 Expected ETX (0x03)" },
            { line("/ABC0METER\r\n\u00021(2)\r\n!\r\n\u0003\u0000"), "2999 Checksum error: received 0, calculated 32" },
            { line("/ABC0METER\r\n1(" + "1".repeat(80) + ")\r\n!\r\n"), "2999 Readout line too long" },
            { line("ABC0METER\r\n"), "2999 Invalid identification" },
        };
        for (String[] c : cases) {
            List<String> trace = readout(c[0], 9600);
            assertTrue(c[1] + " in " + trace, trace.contains(c[1]));
        }
        // the port is free again
        assertTrue(readout(line("/ABC0METER\r\n!\r\n"), 9600).contains("2000 Readout completed"));
    }

    @Test
    public void aCommandWhileAnotherHoldsThePortIsDropped() throws Exception {
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        lines.add(silent);
        settings("localhost:" + silent.getLocalPort(), 9600);
        binder.execute(new IECProtocolCommand());
        binder.execute(new IECProtocolCommand());
        IECTermStart.runUntilDone();
        assertEquals(messages.toString(), 1, messages.stream().filter(m -> m.startsWith("1000")).count());
    }
}
