/*
 * Stand-in for an electricity meter: answers as an IEC 62056-21 mode C meter on a loopback TCP
 * port, from a text file whose first line is the identification (e.g. /ABC5METER, 5 being the
 * baud code it offers) and whose other lines are its data lines, e.g. 1.8.0(001234.5*kWh).
 *
 * Start: java stubs/meter/ModeCMeter.java PORT DATAFILE [PASSWORD]
 */
package meter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ModeCMeter implements Runnable {
    private static final int SOH = 0x01, STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;

    private final String identification;
    private final List<String> lines;
    private final String password;
    private ServerSocket server;

    /**
     * @param dataFile identification line, then the data lines
     * @param password the password that P1 must send; null takes the empty one
     */
    public ModeCMeter(Path dataFile, String password) throws IOException {
        List<String> all = new ArrayList<>(Files.readAllLines(dataFile, StandardCharsets.US_ASCII));
        identification = all.remove(0);
        all.removeIf(String::isEmpty);
        lines = all;
        this.password = password == null ? "" : password;
    }

    /**
     * Listens on the loopback port (0 takes a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "mode-c-meter");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                session(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // the line was dropped or the meter closed: wait for the next one
            }
        }
    }

    /**
     * Answers frames until B0 or until the line is closed.
     */
    private void session(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '/') {
                readUntil(in, '\n');
                out.write((identification + "\r\n").getBytes(StandardCharsets.US_ASCII));
            } else if (b == ACK) {
                // ACK V Z Y CR LF: Y 0 is a readout, 1 the programming mode
                String option = readUntil(in, '\n');
                // The baud rate character at index 1 is ignored here. A real meter switches to the
                // rate it names after acknowledging, whereas this line keeps one speed throughout.
                if (option.length() > 2 && option.charAt(2) == '0') {
                    StringBuilder block = new StringBuilder();
                    for (String line : lines) block.append(line).append("\r\n");
                    block.append("!\r\n");
                    out.write(block(STX, "", block.toString()));
                } else if (option.length() > 2 && option.charAt(2) == '1') {
                    out.write(block(SOH, "P0", "()"));
                }
            } else if (b == SOH) {
                byte[] frame = readFrame(in);
                if (frame == null) {
                    out.write(NAK);
                    continue;
                }
                String text = new String(frame, StandardCharsets.US_ASCII);
                String command = text.substring(0, Math.min(2, text.length()));
                if (command.equals("B0")) return;
                String payload = text.indexOf(STX) < 0 ? "" : text.substring(text.indexOf(STX) + 1, text.length() - 1);
                out.write(answer(command, payload));
            }
            out.flush();
        }
    }

    /**
     * The answer to a programming mode command.
     */
    private byte[] answer(String command, String payload) {
        int open = payload.indexOf('(');
        int index = open < 0 ? -1 : find(payload.substring(0, open));
        switch (command) {
        case "P1":
            return new byte[] { (byte) (payload.equals("(" + password + ")") ? ACK : NAK) };
        case "R1":
        case "R2":
            if (index < 0) break;
            String line = lines.get(index);
            return block(STX, "", line.substring(line.indexOf('(')));
        case "W1":
        case "W2":
        case "E2":
            if (index < 0) break;
            lines.set(index, payload);
            return new byte[] { ACK };
        default:
            break;
        }
        return new byte[] { NAK };
    }

    private int find(String code) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(code + "(")) return i;
        }
        return -1;
    }

    /**
     * start, head, STX (for SOH with a body), body, ETX and BCC, the XOR of the bytes after start
     * up to and including ETX.
     */
    private static byte[] block(int start, String head, String body) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.writeBytes(head.getBytes(StandardCharsets.US_ASCII));
        if (start == SOH) frame.write(STX);
        frame.writeBytes(body.getBytes(StandardCharsets.US_ASCII));
        frame.write(ETX);
        int bcc = 0;
        for (byte b : frame.toByteArray()) bcc ^= b;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(start);
        result.writeBytes(frame.toByteArray());
        result.write(bcc);
        return result.toByteArray();
    }

    /**
     * Reads the bytes after SOH up to ETX and the BCC; null when the BCC does not match.
     */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int bcc = 0;
        int b;
        do {
            b = in.read();
            if (b < 0) throw new IOException("line closed");
            frame.write(b);
            bcc ^= b;
        } while (b != ETX);
        return in.read() == bcc ? frame.toByteArray() : null;
    }

    private static String readUntil(InputStream in, int end) throws IOException {
        StringBuilder text = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != end) text.append((char) b);
        return text.toString();
    }

    public static void main(String[] args) throws Exception {
        ModeCMeter meter = new ModeCMeter(Path.of(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Mode C meter stand-in on 127.0.0.1:" + meter.start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }
}
