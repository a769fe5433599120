package ch.weltador.comm.protocols.iec;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * The IEC protocol service that contains the action methods for all commands.
 */
public class IECProtocolService extends Service {
    /**
     * The Binder for this service.
     */
    private final IBinder binder = new IECProtocolBinder(this);

    /**
     * The handler for communication with the service.
     */
    Handler handler;

    /**
     * The IO port for the device communication.
     */
    IECPhyIo physicalIo;

    /**
     * True while a command holds the port, see ioLock and closePhyIo.
     */
    private boolean ioLocked;

    /**
     * How long readByte waits for a byte in msec; each answer sets it before its first byte.
     */
    private int readTimeout;

    /**
     * OnBind callback.
     *
     * @param intent The intent that is used to bind to the service
     * @return The binder to access the service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * OnCreate callback.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * OnUnbind callback. Used to reset the handler when the service is unbound.
     *
     * @param intent The intent that is used to bind to the service
     * @return Standard return value
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Every send checks the handler for null, so messages produced after unbinding are
        // dropped.
        handler = null;
        return super.onUnbind(intent);
    }

    /**
     * Reads one byte from the physical IO port. It stores the byte in the list
     * of bytes and updates the optional checksum calculator.
     *
     * @param checksumCalculator The optional checksum calculator for the IEC checksum
     * @param byteList The list to store the byte
     * @return The byte from the port
     */
    @SneakyThrows
    private byte readByte(IECChecksumCalculator checksumCalculator, ByteArrayOutputStream byteList) {
        // A zero result means no byte arrived and is reported as a timeout, so every read loop
        // ends either on its terminator or with this exception.
        if (physicalIo.readByte(readTimeout) == 0) {
            throw new Exception(getResources().getString(IECProtocolStrings.iec_msg_timeout_occurred));
        }
        // The byte is always stored in byteList, even when no calculator is given, so byteList
        // also holds bytes left out of the checksum.
        byte readByte = physicalIo.getBuffer()[0];
        byteList.write(readByte);
        if (checksumCalculator != null) {
            checksumCalculator.updateChecksum(readByte);
        }
        return readByte;
    }

    /**
     * Reads one data item from the data set. It checks all characters till the
     * 0x21 is read or the data item is complete.
     *
     * @param checksumCalculator Optional checksum calculator. If not null the calculator is updated with the read bytes.
     * @param byteList List to store the read bytes.
     * @param firstByte The first byte to process.
     * @param payload The payload list to store the result
     * @return The next read byte.
     */
    private byte readDataItem(IECChecksumCalculator checksumCalculator, ByteArrayOutputStream byteList, byte firstByte, ArrayList<IECProtocolDataSet> payload) {
        byte actualByte;
        StringBuilder code = new StringBuilder();
        StringBuilder value = new StringBuilder();
        StringBuilder unit = new StringBuilder();
        // A firstByte of 0 means nothing is pending, so a real 0x00 byte cannot be handed in; any
        // other value is a byte the caller has already read.
        actualByte = firstByte != 0 ? firstByte : readByte(checksumCalculator, byteList);
        // A '!' as the first byte adds no item and is returned unchanged.
        if (actualByte != 0x21) {
            // Everything up to '(' becomes the code, including any CR or LF; without a '(' the
            // loop ends only on a read timeout.
            while (actualByte != 0x28) {
                code.append((char) actualByte);
                actualByte = readByte(checksumCalculator, byteList);
            }
            actualByte = readByte(checksumCalculator, byteList);
            boolean unitStarted = false;
            // Bytes before '*' go to value and bytes after it go to unit; with no '*' everything
            // lands in value. For "1.8.0(12.5*kWh)" this gives code "1.8.0", value "12.5" and unit
            // "kWh".
            while (actualByte != 0x29) {
                if (actualByte == 0x2A) {
                    unitStarted = true;
                } else {
                    if (unitStarted) {
                        unit.append((char) actualByte);
                    } else {
                        value.append((char) actualByte);
                    }
                }
                actualByte = readByte(checksumCalculator, byteList);
            }
            payload.add(new IECProtocolDataSet(code.toString(), value.toString(), unit.toString()));
            // Next byte for next check
            actualByte = readByte(checksumCalculator, byteList);
        }
        // Returns the byte after ')', so the caller can tell a following item from CR, '!' or a
        // block end.
        return actualByte;
    }

    /**
     * Reads data items until a CR or the end mark 0x21 is read.
     *
     * @param checksumCalculator Optional checksum calculator. If not null the calculator is updated with the read bytes.
     * @param byteList List to store the read bytes.
     * @param firstByte The first byte to process, 0 if a new byte has to be read.
     * @param payload The payload list to store the result
     * @return The next read byte.
     */
    private byte readUntilLineEnd(IECChecksumCalculator checksumCalculator, ByteArrayOutputStream byteList, byte firstByte, ArrayList<IECProtocolDataSet> payload) {
        // Items follow each other directly: the byte after one ')' is passed back in as the first
        // byte of the next item.
        byte lastByte = firstByte;
        do {
            lastByte = readDataItem(checksumCalculator, byteList, lastByte, payload);
        } while (lastByte != 0x0D && lastByte != 0x21);
        return lastByte;
    }

    /**
     * Reads one data item from the data set. It checks all characters till any
     * end symbol of the data set is read.
     *
     * @param checksumCalculator Optional checksum calculator. If not null the calculator is updated with the read bytes.
     * @param byteList List to store the read bytes.
     * @return The next read byte.
     */
    private byte readUntilBlockEnd(IECChecksumCalculator checksumCalculator, ByteArrayOutputStream byteList, ArrayList<IECProtocolDataSet> payload) {
        // Starting with 0 makes the first item read a fresh byte. ETX and EOT end the loop as well
        // as CR and '!', so it also serves STX blocks.
        byte lastByte = 0;
        do {
            lastByte = readDataItem(checksumCalculator, byteList, lastByte, payload);
        } while (lastByte != 0x03 && lastByte != 0x04 && lastByte != 0x0D && lastByte != 0x21);
        return lastByte;
    }

    /**
     * Reads the data lines of a block. Lines ending with CR LF are read until
     * a line ends with ETX or EOT.
     *
     * @param checksumCalculator The check sum calculator. If not null it is updated with the read bytes.
     * @param byteList A list to store the bytes.
     * @param settings The communications settings
     * @return The last read byte.
     */
    @SneakyThrows
    private byte readBlock(IECChecksumCalculator checksumCalculator, ByteArrayOutputStream byteList, ArrayList<IECProtocolDataSet> payload, IECProtocolSettings settings) {
        byte lastByte;
        // Each line is collected separately and copied to byteList only after its CR LF has been
        // checked.
        ByteArrayOutputStream workByteList = new ByteArrayOutputStream();
        do {
            lastByte = readUntilBlockEnd(checksumCalculator, workByteList, payload);
            // A '!' also stops readUntilBlockEnd but is rejected here; a block has to end in ETX
            // or EOT.
            if (lastByte != 0x03 && lastByte != 0x04 && lastByte != 0x0D) {
                throw
                        new Exception(
                                String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                        "ETX || EOT || CR", "0x03 || 0x04 || 0x0D"));
            }
            if (lastByte == 0x0D) {
                lastByte = readByte(checksumCalculator, workByteList);
                if (lastByte != 0x0A) {
                    throw
                            new Exception(
                                    String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                            "LF", "0x0A"));
                }
            }
            byteList.write(workByteList.toByteArray());
            workByteList.reset();
        } while (lastByte == 0x0A);
        return lastByte;
    }

    /**
     * Reads the data lines of a readout until the end mark 0x21 is read.
     * Each line ending with CR LF is sent to the handler.
     *
     * @param firstByte First byte to process, 0 if none
     * @param checksumCalculator The check sum calculator. If not null it is updated with the read bytes.
     * @param byteList A list to store the bytes.
     * @param settings The communications settings
     * @return The last read byte.
     */
    @SneakyThrows
    private byte readDataLines(IECChecksumCalculator checksumCalculator, ByteArrayOutputStream
            byteList, byte firstByte, ArrayList<IECProtocolDataSet> payload, IECProtocolSettings settings) {
        byte lastByte;
        ByteArrayOutputStream workByteList = new ByteArrayOutputStream();
        // A non-zero firstByte was read by the caller into another buffer, so it is written here
        // again to appear at the start of the first line.
        byte actualByte = firstByte;
        if (actualByte != 0) {
            workByteList.write(actualByte);
        }
        do {
            lastByte = readUntilLineEnd(checksumCalculator, workByteList, actualByte, payload);
            // The pending byte belongs to the first line only; later lines start with a fresh
            // read.
            actualByte = 0;
            if (lastByte != 0x21	&& lastByte != 0x0D) {
                throw
                        new Exception(
                                String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                        "ETX || EOT || CR", "0x03 || 0x04 || 0x0D"));
            }
            if (lastByte == 0x0D) {
                lastByte = readByte(checksumCalculator, workByteList);
                if (lastByte != 0x0A) {
                    // The incomplete line is still reported to the handler before the error is
                    // thrown.
                    byte[] data = workByteList.toByteArray();
                    sendMessage(2010, "iec-dataset", new String(data, "US-ASCII"), settings);
                    throw
                            new Exception(
                                    String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                            "LF", "0x0A"));
                }
            }
            byte[] data = workByteList.toByteArray();
            workByteList.reset();
            byteList.write(data);
            // Each line goes to the handler before the length check, so an overlong line is
            // reported and then rejected.
            sendMessage(2010, "iec-dataset", new String(data, "US-ASCII"), settings);
            // The limit counts every byte of the line, CR LF included; the last line also counts
            // its '!'.
            if (data.length > 78) {
                throw new Exception(getResources().getString(IECProtocolStrings.iec_msg_readout_line_to_long));
            }
        } while (lastByte == 0x0A);
        return lastByte;
    }

    /**
     * Reads a response. It reads till the presence of a LF. Used only to
     * read the initial identification string.
     *
     * @param firstByteTimeout The time to wait for the first byte in msec
     * @return The response string.
     */
    private String readResponse(int firstByteTimeout) throws UnsupportedEncodingException {
        byte lastByte;
        ByteArrayOutputStream byteList = new ByteArrayOutputStream();
        readTimeout = firstByteTimeout;
        // No checksum is kept; any bytes up to the first LF are accepted as the identification.
        do {
            lastByte = readByte(null, byteList);
        } while (lastByte != 0x0a);
        return new String(byteList.toByteArray(), "US-ASCII");
    }

    /**
     * Parses the identification response. It returns the single baud rate
     * character that follows the '/' and the three characters after it.
     *
     * @param message The identification message
     * @return The baud rate character of the identification
     */
    @SneakyThrows
    private String parseIdent(String message) {
        // For "/ABC5XYZ" the '/' is at index 0 and the result is "5", the character four places
        // after it. Fewer than four characters after '/' make substring throw.
        int searchResult = message.indexOf('/');
        if (searchResult < 0) {
            throw new Exception(getResources().getString(IECProtocolStrings.iec_msg_ident_error));
        }
        return message.substring(searchResult + 4, searchResult + 4 + 1);
    }

    /**
     * Builds a data set. It writes the expressions (<name><(><data><*><unit><)>)
     * to a string.
     *
     * @param name The name of the data set
     * @param data The data of the data set
     * @param unit The unit of the data set
     * @return The data set string
     */
    private String buildDataSet(String name, String data, String unit) throws IOException {
        ByteArrayOutputStream byteList = new ByteArrayOutputStream();

        // Null or empty parts are left out, but both parentheses are always written, so all-empty
        // input gives "()". Characters outside US-ASCII become '?'.
        if (name != null && !name.isEmpty()) byteList.write(name.getBytes("US-ASCII"));
        byteList.write('(');
        if (data != null && !data.isEmpty()) byteList.write(data.getBytes("US-ASCII"));
        // The '*' is written only when a unit is present. For example, ("C.1", "12", "V") gives
        // "C.1(12*V)".
        if (unit != null && !unit.isEmpty()) {
            byteList.write(0x2A);
            byteList.write(unit.getBytes("US-ASCII"));
        }
        byteList.write(0x29);
        return new String(byteList.toByteArray(), "US-ASCII");
    }

    /**
     * Waits 60000 / start baud msec plus the baud switch time given in the
     * configuration, then changes the baud rate.
     *
     * @param baudRate The baud rate to set
     * @param settings The communications settings
     */
    private void waitThenSetBaud(int baudRate, IECProtocolSettings settings) throws InterruptedException {
        // Adding 0.5 before floor rounds to whole msec. With start baud 300 and a switch time of
        // 20: 200 + 20 = 220 msec; at 2400 baud: 25 + 20 = 45. A start baud of 0 gives infinity,
        // which the int cast turns into Integer.MAX_VALUE.
        int waitTime = (int) Math.floor((60000d / settings.getStartBaud()) + (double) settings.getBaudSwitchTime() + 0.5);
        if (waitTime > 0) Thread.sleep(waitTime);
        setBaudRate(baudRate, settings);
    }

    /**
     * Creates a new Bundle with the command for sending.
     *
     * @param action The action to send
     * @param field The field in the bundle
     * @param command The command
     * @param settings The current settings
     */
    private void sendCommandMessage(int action, String field, IECProtocolCommand command, IECProtocolSettings settings) {
        // Without a bound handler the result is dropped, not queued.
        if (handler != null) {
            Message message = new Message();
            message.what = action;
            Bundle bundle = new Bundle();
            bundle.putParcelable(field, command);
            message.setData(bundle);
            handler.sendMessage(message);
        }

    }

    /**
     * Converts the baud rate code of the identification to the baud rate.
     *
     * @param deviceBaudCap The baud rate code
     * @return The baud rate, 300 for unknown codes
     */
    private int baudFromCode(int deviceBaudCap) {
        // Code 0 and any value outside 1..9 give 300.
        int deviceBaudRate = 300;
        switch (deviceBaudCap) {
            case 1:
                deviceBaudRate = 600;
                break;
            case 2:
                deviceBaudRate = 1200;
                break;
            case 3:
                deviceBaudRate = 2400;
                break;
            case 4:
                deviceBaudRate = 4800;
                break;
            case 5:
                deviceBaudRate = 9600;
                break;
            case 6:
                deviceBaudRate = 19200;
                break;
            case 7:
                deviceBaudRate = 38400;
                break;
            case 8:
                deviceBaudRate = 57600;
                break;
            case 9:
                deviceBaudRate = 115200;
                break;
        }
        return deviceBaudRate;
    }

    /**
     * Converts the baud rate to the baud rate code.
     *
     * @param baudRate The baud rate integer
     * @return The baud rate code as string
     */
    private String baudToCode(int baudRate) {
        // Must stay the inverse of baudFromCode; a rate not listed here, such as 14400, is sent as
        // code "0".
        String code;
        switch (baudRate) {
            case 300:
                code = "0";
                break;
            case 600:
                code = "1";
                break;
            case 1200:
                code = "2";
                break;
            case 2400:
                code = "3";
                break;
            case 4800:
                code = "4";
                break;
            case 9600:
                code = "5";
                break;
            case 19200:
                code = "6";
                break;
            case 38400:
                code = "7";
                break;
            case 57600:
                code = "8";
                break;
            case 115200:
                code = "9";
                break;
            default:
                code = "0";
        }
        return code;
    }

    /**
     * Sends a message to the handler.
     *
     * @param messageType The message type as integer id
     * @param field The message field
     * @param message The message string
     * @param settings The communications settings
     */
    void sendMessage(int messageType, String field, String message, IECProtocolSettings settings) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = messageType;
            Bundle bundle = new Bundle();
            bundle.putString(field, message);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Executes the sequence of Enter Program Mode. The detailed sequence depends on the
     * security level (P0 or P1).
     */
    @SneakyThrows
    private void enterProgramMode(IECProtocolCommand cmd, IECProtocolSettings settings) {
        var ident = identify(cmd, settings);
        String baudCode = parseIdent(ident);
        // Wait to start acknowledge
        Thread.sleep(settings.getResponseTime());
        // A baud character that is not a digit makes parseInt throw NumberFormatException.
        var capBaudRate = baudFromCode(Integer.parseInt(baudCode));
        // Never faster than the device offers or the settings allow: device code 5 (9600) with a
        // maximum of 4800 gives 4800, sent as code "4".
        int dataBaudRate = Math.min(capBaudRate, settings.getMaxBaud());
        // The last character "1" requests programming mode; performReadout sends "0" for a data
        // readout.
        sendAck("0", baudToCode(dataBaudRate), "1", settings);
        // The acknowledge still goes out at the start baud; the port switches only after the wait.
        if (dataBaudRate != settings.getStartBaud()) {
            waitThenSetBaud(dataBaudRate, settings);
        }
        var response = readAck(settings);
        // readAck keeps the leading byte, so index 0 is SOH and index 1 the first command
        // character. SOH is tested first, so a one-byte ACK or NAK never reaches index 1.
        if (response[0] != 0x01 || response[1] != 'P') {
            throw new Exception(getResources().getString(IECProtocolStrings.iec_msg_progmode_failure));
        }
        // P1 sends the password as "(password)" and requires an ACK; P0 stops after the SOH 'P'
        // check.
        if (cmd.getSecurityLevel() == ProgramMode.P1) {
            Thread.sleep(settings.getResponseTime());
            sendProgramModeCommand(ProgramMode.P1.toString(), buildDataSet("", cmd.getPassword(), ""), settings);
            response = readAck(settings);
            if (response[0] != 0x06) {
                throw new Exception(getResources().getString(IECProtocolStrings.iec_msg_progmode_failure));
            }
        }
        sendMessage(2000, "iec-succ", getResources().getString(IECProtocolStrings.iec_msg_progmode_success), settings);
    }

    /**
     * Executes a readout command. It handles the identification, the baud rate
     * switch and the readout.
     *
     * @param settings The settings to use
     * @param cmd      The command to execute
     * @throws IOException          When errors occur during Input-output
     * @throws InterruptedException When errors occur during thread performance
     */
    void performReadout(IECProtocolSettings settings, IECProtocolCommand cmd) throws IOException, InterruptedException {
        var res = identify(cmd, settings);
        String baudCode = parseIdent(res);
        // Wait to start acknowledge
        Thread.sleep(settings.getResponseTime());
        var capBaudRate = baudFromCode(Integer.parseInt(baudCode));
        int dataBaudRate = Math.min(capBaudRate, settings.getMaxBaud());
        sendAck("0", baudToCode(dataBaudRate), "0", settings);
        if (dataBaudRate != settings.getStartBaud()) {
            waitThenSetBaud(dataBaudRate, settings);
        }
        // The first readout byte is awaited with the inter-byte timeout, not the first byte
        // timeout.
        var byteArray = readDataSet(settings.getInterByteTimeout(), cmd.getDataSets(), settings);
        cmd.setPayload(byteArray);
        sendMessage(2000, "iec-succ", getResources().getString(IECProtocolStrings.iec_msg_readout_success), settings);
        sendCommandMessage(2020, "iec-result", cmd, settings);
    }

    /**
     * Writes the data set request.
     *
     * @param addressIdent The address expression
     * @param settings     The settings
     */
    private void sendRequest(String addressIdent, IECProtocolSettings settings) throws IOException {
        // Address "12345678" gives "/?12345678!\r\n"; an empty address gives "/?!\r\n".
        var byteList = new ByteArrayOutputStream();
        byteList.write('/');
        byteList.write('?');
        byteList.write(addressIdent.getBytes("US-ASCII"));
        byteList.write('!');
        byteList.write('\r');
        byteList.write('\n');
        var payload = byteList.toByteArray();
        for (byte b : payload) physicalIo.writeByte(b);
        sendMessage(2011, "iec-request", new String(payload, "US-ASCII"), settings);
    }

    /**
     * Sends a programming mode command: SOH, the command, STX, the payload,
     * ETX and the checksum.
     *
     * @param command  The command name
     * @param payload  The command payload
     * @param settings The settings
     */
    private void sendProgramModeCommand(String command, String payload, IECProtocolSettings settings) throws IOException {
        var cs = new IECChecksumCalculator(this);
        var byteList = new ByteArrayOutputStream();
        byteList.write(0x01);
        byteList.write(command.getBytes("US-ASCII"));
        byteList.write(0x02);
        byteList.write(payload.getBytes("US-ASCII"));
        byteList.write(0x03);
        // The checksum is computed after ETX is written, so it covers ETX; the checksum byte comes
        // last.
        byteList.write(cs.computeChecksum(byteList.toByteArray()));
        var bytes = byteList.toByteArray();
        for (byte b : bytes) physicalIo.writeByte(b);
        if (command == ProgramMode.P1.toString()) {
            sendMessage(2011, "iec-prog-mode-p1", new String(bytes, "US-ASCII"), settings);
        } else {
            sendMessage(2011, "iec-prog-mode", new String(bytes, "US-ASCII"), settings);
        }
    }

    /**
     * Send the acknowledge to start communication.
     *
     * @param bcsMod    The protocol control character
     * @param baudRate  The selected baud rate code
     * @param opt       The mode control character
     * @param settings  The settings
     */
    private void sendAck(String bcsMod, String baudRate, String opt, IECProtocolSettings settings) throws IOException {
        // Codes "0", "5", "1" give ACK '0' '5' '1' CR LF, six bytes.
        var byteList = new ByteArrayOutputStream();
        byteList.write(0x06);
        byteList.write(bcsMod.getBytes("US-ASCII"));
        byteList.write(baudRate.getBytes("US-ASCII"));
        byteList.write(opt.getBytes("US-ASCII"));
        byteList.write('\r');
        byteList.write('\n');
        var bytes = byteList.toByteArray();
        for (byte b : bytes) physicalIo.writeByte(b);
        sendMessage(2011, "iec-ack-opt", new String(byteList.toByteArray(), "US-ASCII"), settings);
    }

    /**
     * Read data set. A leading STX enables the checksum check.
     *
     * @param firstByteTimeout The first byte timeout in msec
     * @param payload          The data sets for loading
     * @param settings         The current settings to use
     * @return All read data set data
     */
    @SneakyThrows
    private byte[] readDataSet(int firstByteTimeout, ArrayList<IECProtocolDataSet> payload, IECProtocolSettings settings) {
        // workByteList holds bytes not yet reported to the handler; byteList collects everything
        // in reading order.
        ByteArrayOutputStream byteList = new ByteArrayOutputStream();
        ByteArrayOutputStream workByteList = new ByteArrayOutputStream();
        readTimeout = firstByteTimeout;
        IECChecksumCalculator checksumCalculator = null;
        // The first byte is read before any calculator exists, so a leading STX is kept out of the
        // checksum.
        byte lastByte = readByte(null, workByteList);
        if (lastByte == 0x02) {
            checksumCalculator = new IECChecksumCalculator(this);
            sendMessage(2010, "iec-dataset", new String(workByteList.toByteArray(), "US-ASCII"), settings);
            byteList.write(workByteList.toByteArray());
            workByteList.reset();
            // Setting 0 makes readDataLines read a fresh byte; any other first byte is handed on
            // as the start of the first line.
            lastByte = 0;
        } else {
            // readDataLines writes this byte to the first line itself.
            workByteList.reset();
        }
        lastByte = readDataLines(checksumCalculator, byteList, lastByte, payload, settings);
        if (lastByte != 0x21) {
            throw
                    new Exception(
                            String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                    "EXCLA", "0x21")
                    );
        }
        // When a checksum is kept, the CR LF after '!' is included in it.
        lastByte = readByte(checksumCalculator, workByteList);
        // Test for CR
        if (lastByte != 0x0d) {
            throw
                    new Exception(
                            String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                    "CR", "0x0D")
                    );
        }
        lastByte = readByte(checksumCalculator, workByteList);
        // Test for LF
        if (lastByte != 0x0A) {
            throw
                    new Exception(
                            String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                    "LF", "0x0A")
                    );
        }
        sendMessage(2010, "iec-dataset", new String(workByteList.toByteArray(), "US-ASCII"), settings);
        byteList.write(workByteList.toByteArray());
        workByteList.reset();
        // Only a readout that began with STX has the trailing ETX and checksum byte.
        if (checksumCalculator != null) {
            lastByte = readByte(checksumCalculator, workByteList);
            // Test for ETX
            if (lastByte != 0x03) {
                throw
                        new Exception(
                                String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                        "ETX", "0x03")
                        );
            }
            // The checksum byte is read without the calculator, so the checksum ends with ETX.
            lastByte = readByte(null, workByteList);
            int checksum = checksumCalculator.getChecksum();
            sendMessage(2010, "iec-dataset", new String(workByteList.toByteArray(), "US-ASCII"), settings);
            byteList.write(workByteList.toByteArray());
            workByteList.reset();
            if (checksum != lastByte) {
                throw new Exception(String.format(getResources().getString(IECProtocolStrings.iec_msg_cheksum_error), lastByte, checksum));
            }
        }
        return byteList.toByteArray();
    }

    /**
     * Identify the device. Sets the start baud rate, sends a request
     * /?<addressIdent>!CRLF and reads the identification response.
     */
    private String identify(IECProtocolCommand cmd, IECProtocolSettings settings) throws IOException {
        physicalIo.isOpen();
        // The start baud is set again for every command, since an earlier command may have left
        // the port at a faster rate.
        setBaudRate(settings.getStartBaud(), settings);
        sendRequest(cmd.getDeviceAddress(), settings);
        var res = readResponse(settings.getFirstByteTimeout());
        sendMessage(2010, "iec-ident", res, settings);
        return res;
    }

    /**
     * Sets the endpoint baud rate and reports it to the handler.
     *
     * @param baudRate The baud rate for the endpoint.
     */
    private void setBaudRate(int baudRate, IECProtocolSettings settings) {
        physicalIo.setBaudRate(baudRate);
        sendMessage(2000, "iec-baud", String.format(getResources().getString(IECProtocolStrings.iec_msg_baudrate), baudRate), settings);
    }

    /**
     * Executes a read command in programming mode. R1 sends the data as a
     * two-digit hex number, R2 sends it as given.
     *
     * @param settings The settings to use
     * @param cmd      The command to execute
     */
    void performRead(IECProtocolSettings settings, IECProtocolCommand cmd) throws IOException, InterruptedException {
        enterProgramMode(cmd, settings);
        Thread.sleep(settings.getResponseTime());
        // Command types other than R1 and R2 send an empty payload.
        String commandData = "";
        if (cmd.getCommand() == CommandType.R1) {
            // The data is parsed as decimal and written as uppercase hex with at least two digits:
            // "10" gives "0A", "300" gives "12C". Non-numeric data throws NumberFormatException.
            String addressHex = String.format("%02X", Integer.parseInt(cmd.getData()));
            commandData = buildDataSet(cmd.getAddressOrCode(), addressHex, cmd.getText());
        } else if (cmd.getCommand() == CommandType.R2) {
            commandData = buildDataSet(cmd.getAddressOrCode(), cmd.getData(), cmd.getText());
        }
        sendProgramModeCommand(cmd.getCommand().toString(), commandData, settings);
        var byteArray = readStxBlock(settings.getInterByteTimeout(), cmd.getDataSets(), settings);
        cmd.setPayload(byteArray);
        Thread.sleep(settings.getResponseTime());
        // The break is sent only after a successful read; any exception above skips it.
        sendBreak(settings);
        sendMessage(2000, "iec-succ", getResources().getString(IECProtocolStrings.iec_msg_read_success), settings);
        sendCommandMessage(2020, "iec-result", cmd, settings);
    }

    /**
     * Reads a block that starts with STX and ends with ETX or EOT followed by
     * the checksum.
     *
     * @param firstByteTimeout The first byte timeout in msec
     * @param payload          The data sets for loading
     * @param settings         The current settings to use
     * @return All read data
     */
    @SneakyThrows
    private byte[] readStxBlock(int firstByteTimeout, ArrayList<IECProtocolDataSet> payload, IECProtocolSettings settings) {
        ByteArrayOutputStream byteList = new ByteArrayOutputStream();
        ByteArrayOutputStream workByteList = new ByteArrayOutputStream();
        IECChecksumCalculator checksumCalculator = new IECChecksumCalculator(this);
        readTimeout = firstByteTimeout;
        // Test for STX
        var lastByte = readByte(null, workByteList);
        if (lastByte != 0x02) {
            throw
                    new Exception(
                            String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                    "STX", "0x02")
                    );
        }
        lastByte = readBlock(checksumCalculator, workByteList, payload, settings);
        if (lastByte != 0x03 && lastByte != 0x04) {
            throw
                    new Exception(
                            String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                    "ETX || EOT", "0x03 || 0x04")
                    );
        }
        // The checksum byte itself is not fed into the calculator.
        lastByte = readByte(null, workByteList);
        int checksum = checksumCalculator.getChecksum();
        sendMessage(2010, "iec-dataset", new String(workByteList.toByteArray(), "US-ASCII"), settings);
        byteList.write(workByteList.toByteArray());
        workByteList.reset();
        if (checksum != lastByte) {
            throw new Exception(String.format(getResources().getString(IECProtocolStrings.iec_msg_cheksum_error), lastByte, checksum));
        }
        return byteList.toByteArray();
    }

    /**
     * Sends the break command B0 to end the programming mode.
     *
     * @param settings The settings
     */
    private void sendBreak(IECProtocolSettings settings) throws UnsupportedEncodingException {
        var cs = new IECChecksumCalculator(this);
        var byteList = new ByteArrayOutputStream();
        byteList.write(0x01);
        byteList.write('B');
        byteList.write('0');
        byteList.write(0x03);
        // The checksum covers the bytes written so far, ETX included.
        byteList.write(cs.computeChecksum(byteList.toByteArray()));
        var bytes = byteList.toByteArray();
        for (byte b : bytes) physicalIo.writeByte(b);
        sendMessage(2011, "iec-break", new String(bytes, "US-ASCII"), settings);
    }

    /**
     * Executes a write command in programming mode. The command is sent again
     * while the device answers with NAK, up to the retry count.
     *
     * @param settings The settings to use
     * @param cmd      The command to execute
     */
    final void performWrite(IECProtocolSettings settings, IECProtocolCommand cmd) throws IOException, InterruptedException {
        enterProgramMode(cmd, settings);
        Thread.sleep(settings.getResponseTime());
        var commandData = buildDataSet(cmd.getAddressOrCode(), cmd.getData(), cmd.getText());
        sendProgramModeCommand(cmd.getCommand().toString(), commandData, settings);
        var bytes = readAck(settings);
        int count = 0;
        // Only a NAK leads to a resend, and only while count is below the retry count: with 3 the
        // command goes out at most four times, with 0 just once.
        while (bytes[0] == 0x15 && count++ < settings.getRetryCount()) {
            Thread.sleep(settings.getResponseTime());
            sendProgramModeCommand(cmd.getCommand().toString(), commandData, settings);
            bytes = readAck(settings);
        }
        Thread.sleep(settings.getResponseTime());
        // The break is sent whatever the last answer was.
        sendBreak(settings);
        // Stores the first byte of the last answer: ACK 0x06, NAK 0x15 or SOH 0x01.
        cmd.setCount(bytes[0]);
        sendMessage(2000, "iec-succ", getResources().getString(IECProtocolStrings.iec_msg_write_success), settings);
        sendCommandMessage(2020, "iec-result", cmd, settings);
    }

    /**
     * Reads the answer of the device: ACK, NAK or a block starting with SOH,
     * whose checksum is checked.
     *
     * @param settings The settings
     * @return The read bytes
     */
    @SneakyThrows
    private byte[] readAck(IECProtocolSettings settings) {
        byte lastByte;
        ByteArrayOutputStream byteList = new ByteArrayOutputStream();
        // The first answer byte is awaited with the inter-byte timeout.
        readTimeout = settings.getInterByteTimeout();
        lastByte = readByte(null, byteList);
        if (lastByte != 0x06 && lastByte != 0x15 && lastByte != 0x01) {
            throw
                    new Exception(
                            String.format(getResources().getString(IECProtocolStrings.iec_msg_byte_expected),
                                    "ACK || NAK || SOH", "0x06 || 0x15 || 0x01")
                    );
        }
        if (lastByte == 0x01) {
            var checksumCalculator = new IECChecksumCalculator(this);
            // The checksum runs from the byte after SOH through ETX; SOH and the checksum byte are
            // excluded. A block without ETX ends only on a read timeout.
            lastByte = readByte(checksumCalculator, byteList);
            while (lastByte != 0x03) {
                lastByte = readByte(checksumCalculator, byteList);
            }
            var checkSum = readByte(null, byteList);
            var calculatedCheckSum = checksumCalculator.getChecksum();
            if (checkSum != calculatedCheckSum) {
                throw new Exception(String.format(getResources().getString(IECProtocolStrings.iec_msg_cheksum_error), checkSum, calculatedCheckSum));
            }
        }
        // The returned bytes always start with the answer byte, so callers can test index 0.
        sendMessage(2010, "iec-dataset", new String(byteList.toByteArray(), "US-ASCII"), settings);
        return byteList.toByteArray();
    }

    /**
     * Takes the port for one command and opens it. A command that comes while another holds the
     * port is not granted.
     *
     * @param settings The settings with the endpoint
     * @return True if the port was granted and opened
     */
    synchronized boolean ioLock(IECProtocolSettings settings) {
        if (ioLocked) return false;
        ioLocked = openPort(settings);
        return ioLocked;
    }

    /**
     * Closes the port and frees it for the next command.
     *
     * @param settings The settings with the endpoint
     */
    synchronized void closePhyIo(IECProtocolSettings settings) {
        closePort(settings);
        ioLocked = false;
    }

    /**
     * Closes the access to the physical endpoint.
     *
     * @param settings The settings with the endpoint
     */
    private void closePort(IECProtocolSettings settings) {
        String endpoint = settings.getIoEndpoint();
        physicalIo.close();
        sendMessage(1001, "phyio-close", String.format(getResources().getString(IECProtocolStrings.phyio_msg_close_success), endpoint), settings);
    }

    /**
     * Attempts to open an IO channel based on the settings parameters.
     *
     * @param settings The settings to be used.
     * @return True if the endpoint was opened
     */
    private boolean openPort(IECProtocolSettings settings) {
        String endpoint = settings.getIoEndpoint();
        boolean success = false;
        // An empty endpoint and a failed open both report 1999 and return false; only 1000 means
        // the port is open.
        if (endpoint == null || endpoint.isEmpty()) {
            sendMessage(1999, "phyio-no-endpoint", getResources().getString(IECProtocolStrings.phyio_msg_no_endpint), settings);
        } else {
            if (!physicalIo.open(endpoint)) {
                sendMessage(1999, "phyio-open", String.format(getResources().getString(IECProtocolStrings.phyio_msg_open_error), endpoint), settings);
            } else {
                sendMessage(1000, "phyio-open", String.format(getResources().getString(IECProtocolStrings.phyio_msg_open_success), endpoint), settings);
                success = true;
            }
        }
        return success;
    }
}
