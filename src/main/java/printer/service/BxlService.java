/*
 * Drives a printer over Bluetooth RFCOMM, a TCP socket or USB by building command byte arrays for
 * text, line feeds and raster images and sending them through writeBytes. A connect method
 * (connectBluetooth, connectWifi or connectUsb) sets connectionType and connected. The public
 * print methods call reconnect() when connected is false, then build and write their bytes, and on
 * TCP they close the link afterwards unless keepOpen is set. For Bluetooth and TCP a
 * ConnectedThread holds the streams: writes go through its write2, and its run loop gathers
 * replies into the shared receiveBuffer, then either sets the static messageReceived flag or
 * passes a framed reply to parseReceived, which fills field1..field3. Results are integer codes
 * with 0 for success, and after a failed write the print methods close both worker threads.
 */
package printer.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import charsets.Cp737Charset;
import charsets.Cp775Charset;
import charsets.Cp850Charset;
import charsets.Cp852Charset;
import charsets.Cp855Charset;
import charsets.Cp857Charset;
import charsets.Cp860Charset;
import charsets.Cp862Charset;
import charsets.Cp863Charset;
import charsets.Cp864Charset;
import charsets.Cp865Charset;
import charsets.Cp866Charset;
import charsets.Cp437Charset;
import charsets.Windows1251Charset;
import charsets.Windows1252Charset;
import charsets.Windows1253Charset;
import charsets.Windows1254Charset;
import charsets.Windows1255Charset;
import charsets.Windows1256Charset;
import charsets.Windows1257Charset;
import charsets.Windows1258Charset;
import printer.BuilderBase;
import printer.BuilderBase.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BxlService {
    /**
     * The adapter, device and socket are set by connectBluetooth and ConnectThread; inputStream
     * and outputStream are filled by a ConnectedThread constructor and cleared by its close(), so
     * they belong to whichever reader thread was created last.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    private BluetoothSocket bluetoothSocket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * connectThread opens the link (the Bluetooth connect runs in its run(), the TCP socket opens
     * in its constructor) and connectedThread then reads and writes over it; every connect method
     * closes and replaces both before opening a new link.
     */
    private ConnectThread connectThread = null;
    private ConnectedThread connectedThread = null;
    private Socket wifiSocket = null;
    /**
     * Cleared by any failed write, any close and a failed connect; lineFeed, printTextDefault and
     * printImageFile check it to decide whether to call reconnect() before writing.
     */
    private boolean connected = false;
    /**
     * Shared by the reader thread, queryPrinterModel and UsbConnection. The reader appends each
     * read at its running total and starts again at index 0 when an append would pass 3074 bytes,
     * so older bytes can remain after the newest reply.
     */
    private byte[] receiveBuffer = new byte [3074];
    /**
     * Holds one raw read of at most 1024 bytes before the reader copies it into receiveBuffer.
     */
    private byte[] readBuffer = new byte [1024];
    /**
     * Chunk buffers reused by writeBytes: packageMode 1 sends through the 4096-byte one,
     * packageMode 2 through the 256-byte one.
     */
    private byte[] sendBuffer4096 = new byte [4096];
    private byte[] sendBuffer256 = new byte [256];
    /**
     * Saved by connectWifi after a successful connect so reconnect() can reopen the same host and
     * port.
     */
    private String wifiAddress = "";
    private int wifiPort = 0;
    // when set, no authentication packet is prepended to printed text
    private boolean disabled;
    /**
     * Ends the reader loop in ConnectedThread.run; it is set true before a reader is closed and
     * false just before a new reader starts.
     */
    private boolean stopped;
    /**
     * Stays 0 until queryPrinterModel recognises a reply, then keeps the model code so later calls
     * skip the query.
     */
    private int printerModel;
    private final boolean optionA = false;
    private final boolean optionB = false;
    private final boolean optionC = false;
    /**
     * Chosen once from the default locale in the constructor and used by printTextDefault; a later
     * locale change does not update it.
     */
    private String charsetName;
    /**
     * Starts at 600. When it is 604, the branches that test it clear messageReceived and set
     * messageType to 2, which makes the reader treat the next reply as a framed message for
     * parseReceived.
     */
    private int protocolMode = 600;
    /**
     * Only the low byte of codePage and internationalCharset is sent, inside the code-page and
     * character-set commands that buildCharacterStyle appends to every text job.
     */
    private int codePage = 0;
    private int internationalCharset = 0;
    /**
     * Handshake flag between callers and the reader thread: a caller clears it before a query and
     * the reader sets it once enough bytes have arrived for the current messageType. Being static,
     * it is shared by every instance of this class.
     */
    static boolean messageReceived = true;
    /**
     * Tells the reader when a reply is complete: 0 needs 1 byte, 1 needs 4, 3 needs 5, 11 needs 11
     * and then switches to 1, and 2 waits for a whole STX ... ETX CR LF frame.
     */
    private int messageType ;
    /**
     * Byte count of the latest read, replaced by the gathered total once a reply is complete;
     * callers reset it to 0 before writing.
     */
    private int receivedCount;
    /**
     * Enables per-byte hex logging of everything received and extra progress logs during connect
     * and write.
     */
    private boolean verbose = true;
    /**
     * Set to 1 by connectBluetooth, 2 by connectWifi and 3 by connectUsb, and 0 after some
     * failures and disconnects; it chooses the write path in writeBytes and which link reconnect()
     * reopens.
     */
    private int connectionType = 0;
    /**
     * Chosen in the constructor from the device model; 2 makes writeBytes send 256-byte chunks
     * with 50 to 60 ms pauses, 1 uses 4096-byte chunks with 20 ms pauses.
     */
    private int packageMode = 1;
    private UsbManager usbManager;
    private Activity activity;
    private Handler handler;
    private int usbIndex;
    /**
     * Tested at the start of lineFeed, printText and queryPrinterModel; any non-zero value is
     * returned at once and nothing is written.
     */
    private int statusCode = 0;
    private UsbConnection usbConnection;
    /**
     * Reply fields filled by parseReceived, each up to 200 bytes; the matching fieldN_set flag
     * becomes 1 when that field was filled from the latest frame and 0 when the frame was
     * rejected.
     */
    private byte[] field1 = new byte[200];
    private byte[] field2 = new byte[200];
    private byte[] field3 = new byte[200];
    private int field1_set = 0;
    private int field2_set = 0;
    private int field3_set = 0;
    private StateHolder stateHolder = new StateHolder();
    /**
     * When false, each TCP print call disconnects after its write; disconnect() sets it back to
     * false every time it runs.
     */
    private boolean keepOpen = false;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * STX, ETX, CR and LF frame replies: a framed reply starts with STX and ends with ETX CR LF,
     * which both the reader and parseReceived check.
     */
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ESC = 0x1B;
    private static final byte[] STATUS_REQUEST_A = new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x02};
    private static final byte[] STATUS_REQUEST_B = new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x04};
    private static final byte[] MODEL_REQUEST = new byte[]{(byte) 0x1D, (byte) 0x49, (byte) 0x62};
    private static final byte[] ESC_M_B = new byte[]{ESC, 'M', 'B'};
    private static final byte[] ESC_M_LOWER_C = new byte[]{ESC, 'M', 'c'};
    private static final byte[] US_S_12 = new byte[]{(byte) 0x1F, 'S', (byte) 0x12};
    private static final byte[] US_S_11 = new byte[]{(byte) 0x1F, 'S', (byte) 0x11};
    private static final byte[] US_S_17 = new byte[]{(byte) 0x1F, 'S', (byte) 0x17};
    private static final byte[] ESC_M_I = new byte[]{ESC, 'M', 'I'};
    private static final byte[] CR = new byte[]{(byte) 0x0D};
    private static final byte[] LF = new byte[]{(byte) 0x0A};
    private static final byte[] FF = new byte[]{(byte) 0x0C};
    private static final byte[] ETX_CRLF = new byte[]{(byte) 0x03, (byte) 0x0D, (byte) 0x0A};
    private static final byte[] US_S_15 = new byte[]{(byte) 0x1F, 'S', (byte) 0x15};
    private static final byte[] ALIGN_LEFT = new byte[]{ESC, 'a', (byte) 0x00};
    private static final byte[] ALIGN_CENTER = new byte[]{ESC, 'a', (byte) 0x01};
    private static final byte[] ALIGN_RIGHT = new byte[]{ESC, 'a', (byte) 0x02};
    private static final byte[] REVERSE_ON = new byte[]{(byte) 0x1D, 'B', (byte) 0x01};
    private static final byte[] REVERSE_OFF = new byte[]{(byte) 0x1D, 'B', (byte) 0x00};
    /**
     * Static templates whose third byte buildCharacterSize and buildCharacterStyle overwrite on
     * each call before copying them, so they hold the values of the last text job.
     */
    private static byte[] sizeCommand = new byte[]{(byte) 0x1D, '!', (byte) 0x00};
    private static byte[] styleCommand = new byte[]{ESC, '!', (byte) 0x00};
    private static final byte[] BS_L_L = new byte[]{(byte) 0x08, 'L', 'L'};
    private static final byte[] BS_L_R = new byte[]{(byte) 0x08, 'L', 'R'};
    private static final byte[] BS_L_A = new byte[]{(byte) 0x08, 'L', 'A'};
    private int unusedInt1 = 0;
    private int unusedInt2 = 0;
    private byte[] unusedBuf1= null;
    private byte[] unusedBuf2 = null;
    private int unusedInt3 = 0;
    private int unusedInt4 = 0;
    private byte[] unusedBytes = null;
    private ByteBuffer unusedByteBuffer = null;
    /**
     * Passed by getStatus to disconnect as a 3000 ms pause before the threads are closed.
     */
    private int sleepTimeout = 3000;
    private int unusedInt5;

    /**
     * Resets the print state and picks the write chunking and default text charset once, from the
     * device model and the default locale.
     */
    public BxlService() {
        stopped = false;
        printerModel = 0;
        unusedByteBuffer = null;
        unusedInt5 = 0;
		AppLog.debug("BXLSERVICE", "ON Contructor_BxlService");
        // A single device model string selects the smaller 256-byte write chunks; every other
        // model uses 4096-byte chunks.
        if ("HTC Desire".equals(Build.MODEL)) {
            packageMode = 2;
        } else {
            packageMode = 1;
        }
        AppLog.debug("BXLSERVICE",Build.MODEL + " " + ("HTC Desire".equals(Build.MODEL)));

        charsetName = getCharsetForLocale();
    }

    /**
     * Pauses by waiting on the Runtime object's monitor; it returns when the time passes or the
     * monitor is notified, and an interrupt ends the wait early without being reported.
     */
    private static void sleepMillis(int milliSecond) {
        Runtime runtime = Runtime.getRuntime();
        synchronized (runtime) {
            try {
                runtime.wait(milliSecond);
            } catch (InterruptedException  e) {
            }
        }
    }

    /**
     * Copies the 3-byte alignment command for 0 left, 1 center or 2 right into command, which must
     * hold at least 3 bytes. Any other value writes nothing and returns 201, which printText
     * returns unchanged.
     */
    private int buildAlignment(int alignment, byte[] command) {
        switch (alignment) {
        case 0:
            for (int i = 0; i < ALIGN_LEFT.length; i++) {
                command[i] = ALIGN_LEFT[i];
            }
            break;

        case 1:
            for (int i = 0; i < ALIGN_CENTER.length; i++) {
                command[i] = ALIGN_CENTER[i];
            }
            break;

        case 2:
            for (int i = 0; i < ALIGN_RIGHT.length; i++) {
                command[i] = ALIGN_RIGHT[i];
            }
            break;

        default:
            return 201;
        }

        return 0;
    }

    /**
     * Writes 14 bytes into command: two zero bytes, ESC '!' with a mode byte, 0x1D 'B' for reverse
     * on or off, then ESC 't' with codePage and ESC 'R' with internationalCharset. Style bit 1
     * maps to 0x01, bit 2 to 0x08, bit 4 to 0x80, and bit 8 turns reverse on. Example: style 13
     * (8+4+1) gives mode byte 0x81 and reverse on. Values outside 0..15 return 201 before anything
     * is written.
     */
    private int buildCharacterStyle(int style, byte[] command) {
        int p = 0;
        byte[] prefix = new byte[2];
        byte[] codePageCommand = new byte[]{ESC, 't', (byte) 0x00};
        byte[] characterSetCommand = new byte[]{ESC, 'R', (byte) 0x00};
        char d0 = ((style & 1) == 1) ? (char) 1 : (char) 0;
        char d1 = ((style & 2) == 2) ? (char) 0x08 : (char) 0;
        char d2 = ((style & 4) == 4) ? (char) 0x80 : (char) 0;

        if ((style < 0) || (style > 15)) {
            return 201;
        }

        // The prefix array is never filled, so the block always starts with two 0x00 bytes and
        // every later offset in it is shifted by 2.
        for (int i = 0; i < prefix.length; i++) {
            command[p + i] = prefix[i];
        }

        p += prefix.length;

        // styleCommand here is the static template, not the 14-byte local of the same name in
        // printText, which is the command parameter.
        styleCommand[2] = (byte) (d0 | d1 | d2);
        for (int i = 0; i < styleCommand.length; i++) {
            command[p + i] = styleCommand[i];
        }

        p += styleCommand.length;

        if ((style & 8) == 8) {
            for (int i = 0; i < REVERSE_ON.length; i++) {
                command[p + i] = REVERSE_ON[i];
            }

            p += REVERSE_ON.length;
        } else {
            for (int i = 0; i < REVERSE_OFF.length; i++) {
                command[p + i] = REVERSE_OFF[i];
            }

            p += REVERSE_OFF.length;
        }

        // Example: codePage 257 is sent as 1, because only the low 8 bits survive the mask.
        codePageCommand[2] = (byte) (codePage & 0xFF);
        characterSetCommand[2] = (byte) (internationalCharset & 0xFF);

        for (int i = 0; i < 3; i++) {
            command[p + i] = codePageCommand[i];
        }

        p += 3;

        for (int i = 0; i < 3; i++) {
            command[p + i] = characterSetCommand[i];
        }

        return 0;
    }

    /**
     * Accepts only sizes whose high nibble and low nibble are both 0..7, which gives the eight
     * ranges 0-7, 16-23 up to 112-119; 17 (0x11) passes, 8 and 120 fail. On success the 3-byte
     * command with size as its last byte goes into command; otherwise it writes nothing and
     * returns 201.
     */
    private int buildCharacterSize(int size, byte[] command) {
        int i;
        int p = 0;

        if (((size >= 0) && (size <= 7)) || ((16 <= size) && (size <= 23)) || ((32 <= size) && (size <= 39)) || ((48 <= size) && (size <= 55)) || ((64 <= size) && (size <= 71)) || ((80 <= size) && (size <= 87)) || ((96 <= size)
                && (size <= 103)) || ((112 <= size) && (size <= 119))) {
            sizeCommand[2] = (byte) (size & 0xFF);
            for (i = 0; i < sizeCommand.length; i++) {
                command[p + i] = sizeCommand[i];
            }

            p += sizeCommand.length;
        } else {
            return 201;
        }

        return 0;
    }

    /**
     * Clears all three fields and flags, then accepts only a frame of at least 3 bytes that starts
     * with STX, has a type byte 'A'..'F' at index 1, '1' at index 2 and ends with ETX CR LF. Types
     * 'A', 'B' and 'D' copy from index 5 up to the trailer into field1, field2 or field3; 'C' and
     * 'E' split at the first 0x1C after index 6 into two fields; 'F' splits into three at two
     * separators. A rejected frame leaves every field empty and every flag 0.
     */
    private void parseReceived(byte[] status, int recvLen) {
        int i;
        int idx1;
        int idx2;
        int idx3;
        int idx4;
        int idx5;
        byte frameType;

        for (i = 0; i < field1.length; i++) {
            field1[i] = 0;
        }

        field1_set = 0;
        for (i = 0; i < field2.length; i++) {
            field2[i] = 0;
        }

        field2_set = 0;
        for (i = 0; i < field3.length; i++) {
            field3[i] = 0;
        }

        field3_set = 0;
        if (recvLen < 3) {
            return;
        }

        if (status[0] != STX) {
            return;
        }

        frameType = status[1];
        // The type byte is signed, so values above 127 read as negative and are rejected by the
        // lower bound.
        if ((frameType < 65) || (frameType > 70)) {
            return;
        }

        if (status[2] != (byte) 0x31) { // 0x31 == '1'
            return;
        }

        if ((status[recvLen - 3] != ETX_CRLF[0]) || (status[recvLen - 2] != ETX_CRLF[1]) || (status[recvLen - 1] != ETX_CRLF[2])) {
            return;
        }

        if (frameType <= 65) {
            // The payload runs from index 5 to just before the 3-byte trailer: for recvLen 12,
            // idx1 = 12 - 3 - 5 = 4 bytes, indexes 5 to 8, capped at the 200-byte field.
            idx1 = (recvLen - 3) - 5;
            idx2 = 5;
            for (idx3 = 0; idx3 < idx1 && idx3 < field1.length; idx3++) {
                field1[idx3] = status[idx2 + idx3];
            }

            field1_set = 1;
        } else {
            if (frameType <= 66) {
                idx1 = (recvLen - 3) - 5;
                idx2 = 5;
                for (idx3 = 0; idx3 < idx1 && idx3 < field2.length; idx3++) {
                    field2[idx3] = status[idx2 + idx3];
                }

                field2_set = 1;
            } else {
                if (frameType <= 67) {
                    idx1 = 0;
                    idx2 = 0;
                    idx3 = 0;
                    idx4 = 6;
                    // Finds the first 0x1C from index 6; bytes 6 to the separator go to field1,
                    // bytes after it up to the trailer to field2. Example: recvLen 15 with 0x1C at
                    // 9 gives 3 bytes (6..8) and 15 - 3 - 10 = 2 bytes (10..11). With no separator
                    // both lengths stay 0, yet both flags are set.
                    while (idx4 < recvLen) {
                        if (status[idx4] == (byte) 0x1C) { // field separator
                            idx1 = idx4 + 1;
                            idx2 = idx4 - 6;
                            idx3 = (recvLen - 3) - idx1;
                            break;
                        }

                        idx4 += 1;
                    }

                    idx4 = 0;
                    while (idx4 < idx2 && idx4 < field1.length) {
                        field1[idx4] = status[6 + idx4];
                        idx4 += 1;
                    }

                    field1_set = 1;
                    idx4 = 0;
                    while (idx4 < idx3 && idx4 < field2.length) {
                        field2[idx4] = status[idx1 + idx4];
                        idx4 += 1;
                    }

                    field2_set = 1;
                } else {
                    if (frameType <= 68) {
                        idx1 = (recvLen - 3) - 5;
                        idx2 = 5;
                        for (idx3 = 0; idx3 < idx1 && idx3 < field3.length; idx3++) {
                            field3[idx3] = status[idx2 + idx3];
                        }

                        field3_set = 1;
                    } else {
                        if (frameType <= 69) {
                            idx1 = 0;
                            idx2 = 0;
                            idx3 = 0;
                            idx4 = 0;
                            idx5 = 6;
                            // Same split as type 'C', but the part before the separator goes to
                            // field2 and the part after it to field3.
                            while (idx5 < recvLen) {
                                if (status[idx5] == (byte) 0x1C) { // field separator
                                    idx1 = idx5 - 6;
                                    idx2 = idx5 + 1;
                                    idx3 = (recvLen - 3) - idx2;
                                    break;
                                }

                                idx5 += 1;
                            }

                            idx5 = 0;
                            while (idx5 < idx1 && idx5 < field2.length) {
                                field2[idx5] = status[6 + idx5];
                                idx5 += 1;
                            }

                            field2_set = 1;
                            idx5 = 0;
                            while (idx5 < idx3 && idx5 < field3.length) {
                                field3[idx5] = status[idx2 + idx5];
                                idx5 += 1;
                            }

                            field3_set = 1;
                        } else {
                            if (frameType <= 70) {
                                idx1 = 0;
                                idx2 = 0;
                                idx3 = 0;
                                idx4 = 6;
                                // The first 0x1C ends field1, which starts at index 6; the second,
                                // searched from just after the first, ends field2, and field3 runs
                                // from after it to the trailer. A missing second separator leaves
                                // field2 and field3 with length 0.
                                while (idx4 < recvLen) {
                                    if (status[idx4] == (byte) 0x1C) { // field separator
                                        idx1 = idx4 - 6;
                                        idx2 = idx4 + 1;
                                        break;
                                    }

                                    idx4 += 1;
                                }

                                idx4 = idx2;
                                idx5 = 0;
                                while (idx4 < recvLen) {
                                    if (status[idx4] == (byte) 0x1C) { // field separator
                                        idx5 = idx4 - idx2;
                                        idx3 = (recvLen - 3) - (idx4 + 1);
                                        break;
                                    }

                                    idx4 += 1;
                                }

                                // These copies have no 200-byte cap: an oversized part throws
                                // ArrayIndexOutOfBoundsException, and the catch resets all three
                                // flags to 0 although the buffers may already be partly filled.
                                try {
		        					for (idx4 = 0; idx4<idx1; idx4++)
		        						field1[idx4]=status[6+idx4];
		        					field1_set = 1;
		        					
		        					for (idx4 = 0; idx4<idx5; idx4++)
		        						field2[idx4]=status[idx2+idx4];
		        					field2_set = 1;
		
		        					for (idx4 = 0; idx4<idx3; idx4++)
		        						field3[idx4]=status[idx2+idx5+1+idx4];
		        					field3_set = 1;
		        				}
		        				catch(ArrayIndexOutOfBoundsException ex) {
		        					AppLog.debug("BXLSERVICE",ex.toString());
		        					field1_set = 0;
		        					field2_set = 0;
		        					field3_set = 0;
		        				}
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts one handler message, codes 601..612, for each status bit that is set, so several can
     * be sent for one status. It returns true if any was sent. A null status or handler sends
     * nothing and gives false. status must hold at least 3 bytes.
     */
    static boolean transmitStatus(byte[] status, Handler handler, Activity activity) {
        boolean transmitted = false;

        try {
            // Each test is independent, so one status can post several messages; for example
            // status[0] = 0x24 posts 608 and then 601.
            if ((status[0] & (byte) 0x04) == (byte) 0x04) {
                handler.sendMessage(Message.obtain(handler, 608, activity));
                transmitted = true;
            }
            // This test compares the whole byte rather than one bit, so only status[0] exactly
            // 0x10 posts 607.
            if (status[0] == (byte) 0x10) {
                handler.sendMessage(Message.obtain(handler, 607, activity));
                transmitted = true;
            }
            if ((status[0] & (byte) (0x01 << 5)) == (byte) (0x01 << 5)) {
                handler.sendMessage(Message.obtain(handler, 601, activity));
                transmitted = true;
            }
            if ((status[1] & (byte) 0x04) == (byte) 0x04) {
                handler.sendMessage(Message.obtain(handler, 609, activity));
                transmitted = true;
            }

            if ((status[1] & (byte) 0x08) == (byte) 0x08) {
                handler.sendMessage(Message.obtain(handler, 610, activity));
                transmitted = true;
            }

            if ((status[1] & (byte) (0x01 << 5)) == (byte) (0x01 << 5)) {
                handler.sendMessage(Message.obtain(handler, 606, activity));
                transmitted = true;
            }

            // Both bits of each mask must be set: status[2] = 0x01 posts nothing, 0x03 posts 611,
            // and 0x0F posts both 611 and 612.
            if ((status[2] & (byte) 0x03) == (byte) 0x03) {
                handler.sendMessage(Message.obtain(handler, 611, activity));
                transmitted = true;
            }

            if ((status[2] & (byte) 0x0C) == (byte) 0x0C) {
                handler.sendMessage(Message.obtain(handler, 612, activity));
                transmitted = true;
            }
        } catch (NullPointerException e) {
			// A null status, or a null handler once any bit matches, ends here and returns true,
			// so a true result does not prove a message was posted.
			AppLog.debug("BXLSERVICE","transmitLastStatusBack: " + e.toString());
        	transmitted = true;
        }
        return transmitted;
    }

    /**
     * Returns the cached printerModel once known. Otherwise it writes a query, polls
     * messageReceived up to 100 times at 100 ms, and maps the text in receiveBuffer to a model
     * code. A failed write closes both threads, sets connected false and returns the write code;
     * printImageFile checks connected to tell that apart from a model code. No reply at all
     * returns 0, and a reply naming no known model returns 103 without caching anything.
     */
    private int queryPrinterModel() {
        int[] resultRead = new int[1];
        int i;
        String recvModel = null;

        AppLog.debug("BXLSERVICE", "GetPrinterModel");

        if (statusCode != 0) {
			AppLog.debug("BXLSERVICE", "GetPrinterModel fail : ");
            return statusCode;
        }

        if (printerModel == 0) {
            if (protocolMode == 604) {
                messageReceived = false;
                messageType = 2;
            }
            byte[] query = new byte[]{(byte) 0x1D, (byte) 0x49, (byte) 0x43};

            // The query reply counts as complete at 4 bytes (messageType 1), which replaces the
            // messageType 2 the 604 branch just set; clearing messageReceived makes the loop below
            // wait for the reader to see fresh bytes.
            messageType = 1;
            receivedCount = 0;
            messageReceived = false;
            // On USB the read timeout is set to 100 ms only for this query and set back to 0 after
            // the polling loop.
            if(connectionType == 3) {
                usbConnection.setTimeout(100);
            }
            resultRead[0] = writeBytes(query);
            // A failed write closes both threads and returns the write code with connected false,
            // so printImageFile takes it as an error rather than a model.
            if (resultRead[0] != 0) {
                connected = false;
				AppLog.debug("BXLSERVICE","GetPrinterModel_write_ERROR");
                if (connectThread != null) {
                    connectThread.close();
                    connectThread = null;
                }
                if (connectedThread != null) {
                    connectedThread.interrupt();
                    stopped = true;
                    SystemClock.sleep(100);
                    connectedThread.close();
                    connectedThread = null;
                }
				AppLog.debug("BXLSERVICE","GetPrinterModel_Unable to write; closed the socket and get out");
                return resultRead[0];
            }
            // Polls up to 100 times with 100 ms pauses, about 10 seconds in all; the wait ends
            // early only when the buffer text contains one of two model-name prefixes.
            for (i = 0; i < 100; i++) {
                AppLog.debug("jdoe : ", "recievedState : " + messageReceived + "   msgtype : " + messageType + "  recvbyte : " +receivedCount);
                if (messageReceived) {
                    try {
                        // The whole 3074-byte buffer is turned into text with the default charset,
                        // so bytes left from earlier replies can also match.
                        recvModel = new String(receiveBuffer);
					    AppLog.debug("BXLSERVICE", "recvBuffer: " + recvModel);
                        if (recvModel.indexOf("SPP-") >= 0 || recvModel.indexOf("SRP-") >= 0) {
						    AppLog.debug("BXLSERVICE", "GetPrinterModel: " + recvModel);
                            resultRead[0] = 0;
                            break;
                        }
                    } catch (NullPointerException ex)
                    {
					    AppLog.debug("BXLSERVICE", ex.toString());
                        resultRead[0] = 403;
                    }
                }
                AppLog.debug("BXLSERVICE", "GetPrinterModel_readBuffer check repeat :" + i);
                SystemClock.sleep(100);
            }

            if(connectionType == 3) {
                usbConnection.setTimeout(0);
            }
            // Only 403 from the catch above can get here, since a matching reply set 0 and the
            // write result was 0; the link is then closed the same way as for a failed write.
            if (resultRead[0] != 0) {
				AppLog.debug("BXLSERVICE", "GetPrinterModel_Unable to read; close the socket and get out");
                connected = false;
                messageReceived = true;
                receivedCount = 0;
                if (protocolMode == 604) {
                    messageReceived = false;
                    messageType = 2;
                }
                if (connectThread != null) {
                    connectThread.close();
                    connectThread = null;
                }
                if (connectedThread != null) {
                    connectedThread.interrupt();
                    stopped = true;
                    SystemClock.sleep(100);
                    connectedThread.close();
                    connectedThread = null;
                }
                return resultRead[0];
            }
            // The tests run in order and the first match wins; the longer model name is tested
            // before the shorter one it contains, so it is not taken for the shorter model.
            try {
                if (recvModel.indexOf("SPP-R200II") >= 0) {
                    printerModel = 2002;
                } else {
                    if ((recvModel.indexOf("SPP-R200") >= 0) || (recvModel.indexOf("EM 220") >= 0)) {
                        printerModel = 2000;
                    } else {
                        if (recvModel.indexOf("SPP-R300") >= 0) {
                            printerModel = 3000;
                        } else {
                            if (recvModel.indexOf("SRP-F310") >= 0) {
                                printerModel = 3100;
                            } else {
                                if (recvModel.indexOf("SRP-F312") >= 0) {
                                    printerModel = 3120;
                                } else {
                                    if ((recvModel.indexOf("SRP-350") >= 0) || (recvModel.indexOf("T-3") >= 0)) {
                                        printerModel = 3500;
                                    } else {
                                        if (recvModel.indexOf("SRP-352") >= 0) {
                                            printerModel = 3520;
                                        } else {
                                            if (recvModel.indexOf("SPP-R400") >= 0) {
                                                printerModel = 4000;
                                            } else {
                                                return 103;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch(NullPointerException ex) {
                // recvModel is still null when the reader never signalled a reply during the
                // polls; the model stays 0 and 0 is returned, which printImageFile treats as an
                // unknown model with the default width.
                ex.printStackTrace();
                AppLog.debug("BXLSERVICE", ex.toString());
                printerModel = 0;
            }
        }
        return printerModel;
    }

    /**
     * Fills command with a randomised packet and returns its length, or returns 0 and writes
     * nothing when disabled is set. a is drawn from 81..99 and b from 1..29 so that b does not
     * divide a; rem = (a % b) % 5 chooses one of five 3-byte inserts, and c = (a % b) / 5 + rem
     * fixes the payload length d = 20 - c. Example: a = 85, b = 20 gives a % b = 5, rem 0, c 1, d
     * 19 and a 25-byte packet.
     */
    private int buildAuthPacket(byte[] command) {
        if(disabled) return 0;

        int p = 0;
        byte[] headCmd = new byte[]{ESC, 0x1D, 0x00, 0x1C, 0x7A, 0x00};
        byte[] payload1 = new byte[]{ESC, '!', 0x10};
        byte[] payload2 = new byte[]{ESC, 'a', 0x02};
        byte[] payload3 = new byte[]{0x1D, '!', 0x10};
        byte[] payload4 = new byte[]{0x1D, 'V', 0x42};
        byte[] payload5 = new byte[]{0x1C, 'q', 0x01};
        byte[] payloadData = new byte[]{0x42, 0x49, 0x58, 0x4F, 0x4C, 0x4F, 0x4E, 0x50, 0x52, 0x49, 0x4E, 0x54, 0x45, 0x52, 0x44, 0x52, 0x49, 0x56, 0x45, 0x52, 0x53, 0x52, 0x50, 0x06, 0x33, 0x35, 0x30, 0x50, 0x6C, 0x75};
        int a;
        int b;
        int c;
        int d;
        int rem;

        // randomInt(0, 300) % 100 is drawn again until it lands in 81..99; the result goes into
        // header byte 2.
        do {
            a = randomInt(0, 300) % 100;
        } while (a < 81 || a >= 100);

        // b is drawn again until it is 1..29 and does not divide a, so a % b is never 0; b goes
        // into header byte 5.
        do {
            b = randomInt(0, 300) % 30;
        } while (b <= 0 || b >= 30 || a % b == 0);

        // With a % b between 1 and 28, c ranges from 1 to 8, so d = 20 - c always lies between 12
        // and 19.
        rem = a % b % 5;
        c = a % b / 5 + rem;

        d = (c < 10) ? (20 - c) : c;

        headCmd[2] = (byte) (a & 0xFF);
        headCmd[5] = (byte) (b & 0xFF);

        for (int i = 0; i < headCmd.length; i++) {
            command[p + i] = headCmd[i];
        }
        p += headCmd.length;

        // The payload is split around the insert: its first 2 + rem bytes go before it and d - 5 -
        // rem bytes after, so the packet is 6 + d bytes, at most 25, within the 128 bytes
        // printText gives it.
        for (int i = 0; i < (2 + rem); i++) {
            command[p + i] = payloadData[i];
        }
        p += 2 + rem;

        // rem is always 0..4, one case for each value, and each case adds exactly 3 bytes at
        // position p.
        switch (rem) {
            case 0:
                for (int i = 0; i < payload1.length; i++) {
                    command[p + i] = payload1[i];
                }
                p += payload1.length;
                break;

            case 1:
                for (int i = 0; i < payload2.length; i++) {
                    command[p + i] = payload2[i];
                }
                p += payload2.length;
                break;

            case 2:
                for (int i = 0; i < payload3.length; i++) {
                    command[p + i] = payload3[i];
                }
                p += payload3.length;
                break;

            case 3:
                for (int i = 0; i < payload4.length; i++) {
                    command[p + i] = payload4[i];
                }
                p += payload4.length;
                break;

            case 4:
                for (int i = 0; i < payload5.length; i++) {
                    command[p + i] = payload5[i];
                }
                p += payload5.length;
                break;

            default:
                for (int i = 0; i < payload1.length; i++) {
                    command[p + i] = payload1[i];
                }
                p += payload1.length;
                break;
        }

        // the rest of the payload continues right after the part written before the inserted command
        for (int i = 0; i < d - (5 + rem); i++) {
            command[p + i] = payloadData[(2 + rem) + i];
        }

        return p + (d - (5 + rem));
    }

    /**
     * Returns a value in min..max: nextInt(32767) gives 0..32766, which is reduced modulo the
     * range size, 301 for 0..300. A new Random is created on every call.
     */
    private int randomInt(int min, int max) {
        Random random = new Random();
        int retval = random.nextInt(32767);
        if (retval < 0) retval *= (-1);
        retval = retval % ((max - min) + 1) + min;
        return retval;
    }

    /**
     * Maps the default locale's language to a charset name: Korean, Japanese, Chinese (China apart
     * from other regions), Thai, and Cp437 for every other language. printText encodes with these
     * names through String.getBytes, since none of them is among its table charsets except Cp437.
     */
    public String getCharsetForLocale() {
        String charsetString = null;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        AppLog.debug("BXLSERVICE","Current language :" + language + ", country :" + country);
        if (language.equals( new Locale("ko", "", "").getLanguage())) {
            charsetString = "EUC_KR";
        } else if (language.equals(new Locale("ja", "", "").getLanguage())) {
            charsetString = "EUC_JP";
        } else if (language.equals(new Locale("zh", "", "").getLanguage())) {
            if (country.equals("CN")) {
                charsetString = "EUC_CN";
            } else {
                charsetString = "BIG5";
            }
        } else if (language.equals(new Locale("th", "", "").getLanguage())) {
            charsetString = "ISO-8859-11";
        } else {
            charsetString = "Cp437";
        }

        return charsetString;
    }

    /**
     * Decodes an image file, looks up a width limit from the printer model, converts the bitmap to
     * raster bytes with BitmapConverter and writes them. width -1 means the model limit, -2 the
     * image width capped at that limit, and any larger width is cut to the limit; alignment must
     * be 0..2. Four model codes get packed data after an alignment command; the rest get
     * alignment, an 8-byte raster header and the raw rows. It returns the last write result or an
     * error code.
     */
    public int printImageFile(String imageFile, int width, int alignment, int level) {
        byte[] imageDataRaw;
        int packedLength = 0;
        int height = 0;
        int model;
        int[] resultWrite = new int[1];
        Bitmap currentImage = null;

        if (!connected) {
            if (reconnect() != 0) {
                if (protocolMode == 604) {
                    messageReceived = false;
                    messageType = 2;
                }
                return 401;
            }
        }

		AppLog.debug("BXLSERVICE", "* printImage: " + imageFile + ", width = " + width + ", alignment = " + alignment + ", level = " + level);
		AppLog.debug("BXLSERVICE", "PrintImage_ExternalStorageDirectory " + Environment.getExternalStorageDirectory().getAbsolutePath());
		AppLog.debug("BXLSERVICE", "PrintImage_ExternalStorageState " + Environment.getExternalStorageState());
        resultWrite[0] = 0;
        try {
            // Widths other than -1, -2 or 1 and up, and alignments outside 0..2, give 201; the
            // throw skips to the catch, so the TCP close at the end still runs.
            if (((width != -1) && (width != -2) && (width < 1)) || (alignment < 0) || (alignment > 2)) {
                AppLog.debug("BXLSERVICE", "PrintImage_Width(or Alignment or Level)' value Error");
                resultWrite[0] = 201;
                throw new Exception();
            }
           
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The file is decoded at full size as RGB_565; a file that cannot be decoded gives
            // 201.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            currentImage = BitmapFactory.decodeFile(imageFile, options);
            if (currentImage == null) {
				AppLog.debug("BXLSERVICE", "error: can not decode " + imageFile);
                resultWrite[0] = 201;
                throw new Exception();
            }
		    AppLog.debug("BXLSERVICE", "currentImage " + currentImage.getConfig());
            
            model = queryPrinterModel();
            // A query that failed has closed the link, so its error is returned.
            if (!connected) {
                resultWrite[0] = model;
                throw new Exception();
            }
            // Model 0 (no reply) and any unlisted code fall to the default limit of 384.
            int maxWidth;
            switch (model) {
                case 3000:
                    maxWidth = 576;
                    break;
                case 3100:
                    maxWidth = 512;
                    break;
                case 3120:
                    maxWidth = 576;
                    break;
                case 3500:
                    maxWidth = 512;
                    break;
                case 3520:
                    maxWidth = 576;
                    break;
                case 4000:
                    maxWidth = 832;
                    break;
                default:
                    maxWidth = 384;
                    break;
            }

            int imgWidth;
            int imgHeight;
            imgWidth = currentImage.getWidth();
            imgHeight = currentImage.getHeight();
			AppLog.debug("BXLSERVICE", "IMAGE: " + imgWidth + " " + imgHeight);
			AppLog.debug("BXLSERVICE", "LEVEL: " + level);

            // Example with a limit of 576: width 800 becomes 576, -1 becomes 576, -2 with a
            // 400-wide image becomes 400, and -2 with a 1000-wide image becomes 576.
            if ((-1 == width) || (width > maxWidth)) {
                    width = maxWidth;
            }

            if ((-2 == width) && (imgWidth >= maxWidth)) {
	            width = maxWidth;
            }
            if ((-2 == width) && (imgWidth <= maxWidth)) {
                    width = imgWidth;
            }

            // height comes from BitmapConverter for the chosen width; the bitmap is recycled right
            // after and must not be used below.
            imageDataRaw = BitmapConverter.convert(currentImage, width, level);
            height = BitmapConverter.rowCount(currentImage, width);
            currentImage.recycle();
            if ((model == 3100) || (model == 3120) || (model == 3500) || (model == 3520)) {
                byte[] dataReduced = new byte[172032];
                int bytesPerRow = BitmapConverter.byteWidth(width);
                // dataReduced is a fixed 172032-byte target; only the packedLength bytes that pack
                // reports are copied and sent.
                packedLength = RasterPacker.pack(imageDataRaw, bytesPerRow, height, dataReduced);
                byte[] imdatPacking = new byte[packedLength];
                for (int i = 0; i < packedLength; i++) {
                    imdatPacking[i] = dataReduced[i];
                }
                if (packedLength > 0) {
                    byte[] prncmd = new byte[]{ESC, (byte) 'a', (byte) alignment};
                    writeBytes(prncmd);
                    resultWrite[0] = writeBytes(imdatPacking);
                    if (resultWrite[0] == 402) {
                        connected = false;
						AppLog.debug("BXLBITMAP","PrintImage_write_ERROR");
                        if (connectThread != null) {
                            connectThread.close();
                            connectThread = null;
                        }
                        if (connectedThread != null) {
                            connectedThread.interrupt();
                            stopped = true;
                            SystemClock.sleep(100);
                            connectedThread.close();
                            connectedThread = null;
                        }
                    }
                }
                // the packed path always ends through the exception report below, keeping its result
                throw new Exception();
            } else {
                byte[] prncmd = new byte[]{ESC, (byte) 'a', (byte) alignment};
                // Header bytes 4-5 hold the row width in bytes and 6-7 the row count, low byte
                // first. Example: 72 bytes per row and 300 rows give 72, 0, 44, 1, since 300 = 1 *
                // 256 + 44.
                byte[] bmHeads = new byte[]{(byte) 0x1D, 'v', 0x30, 0x00, 0x00, 0x00, 0x00, 0x00};
                byte[] writeData;

                // Alignment, header and rows go out as three separate writes; a 402 closes both
                // threads and skips the writes still left.
                for (int i = 0; i < 3; i++) {
                    switch (i) {
                        case 0:
                            writeData = prncmd;
                            break;
                        case 1:
                            int d0 = BitmapConverter.byteWidth(width);
                            bmHeads[4] = (byte) (d0 % 0x100);
                            bmHeads[5] = (byte) (d0 / 0x100);
                            d0 = height;
                            bmHeads[6] = (byte) (d0 % 0x100);
                            bmHeads[7] = (byte) (d0 / 0x100);
                            writeData = bmHeads;
                            break;
                        case 2:
                            writeData = imageDataRaw;
                            break;
                        default:
                            writeData = null;
                            break;
                    }

                    resultWrite[0] = writeBytes(writeData);
                    if (resultWrite[0] == 402) {
                        connected = false;
						AppLog.debug("BXLBITMAP","PrintImage_write_ERROR");
                        if (connectThread != null) {
                            connectThread.close();
                            connectThread = null;
                        }
                        if (connectedThread != null) {
                            connectedThread.interrupt();
                            stopped = true;
                            SystemClock.sleep(100);
                            connectedThread.close();
                            connectedThread = null;
                        }
						AppLog.debug("BXLBITMAP","PrintImage_Unable to write; closed the socket and get out");
                        break;
                    }
                }
                if (protocolMode == 604) {
                    messageReceived = false;
                    messageType = 2;
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
			AppLog.debug("BXLSERVICE", e.toString());
        }

        // On TCP the link is closed after every image unless keepOpen is set, including after
        // validation errors and failed writes.
        if ((connectionType == 2) && (!keepOpen)) {
            disconnect(0);
        }
        return resultWrite[0];
    }

    /**
     * Sends out over the current link and returns 0 or an error code. USB writes it in one call,
     * and if fewer bytes are taken it closes the USB link and returns 402. Bluetooth and TCP go
     * through connectedThread.write2 in chunks sized by packageMode, pausing after each chunk and
     * stopping at the first failing one. It is synchronized on this instance so two callers cannot
     * refill the shared chunk buffers at once.
     */
    public synchronized int writeBytes(byte[] out) {
        int result = 0;
        int fullChunks;
        if(connectionType == 3) {
            if(usbConnection.write(out) == out.length)
                return 0;
            else {
                usbConnection.close();
                usbConnection = null;
                connected = false;
                return 402;
            }
        }

	    AppLog.debug("BXLSERVICE", "write out.length " + out.length);
        // Example with 256-byte chunks: 600 bytes give fullChunks 2 and outRem 88, so 256, 256 and
        // then 88 bytes are written, each followed by a 60 ms pause.
        if (packageMode == 2) {
            fullChunks = out.length / sendBuffer256.length;
            int outRem = out.length % sendBuffer256.length;
  		    // Data of up to one chunk goes out in a single write2 followed by a 50 ms pause.
  		    if (out.length <= sendBuffer256.length) {
				AppLog.debug("BXLSERVICE", "write(outSize<=PackagectsendBuffer1Size)");
                result = connectedThread.write2(out);
                SystemClock.sleep(50);
                return result;
            }
		    AppLog.debug("BXLSERVICE", "write(outSize>PackagectsendBuffer1Size)");
  		    int j = 0;
            for (int z = 0; z < fullChunks; z++) {
                for (j = 0; j < sendBuffer256.length; j++) {
                    sendBuffer256[j] = out[(sendBuffer256.length * z) + j];
                }
				AppLog.debug("BXLSERVICE", "write(outSize<=PackagectsendBuffer1Size) :" + z + " " + fullChunks);
                result = connectedThread.write2(sendBuffer256);
                if (result != 0) {
                    return result;
                }
                SystemClock.sleep(60);
            }

            if (outRem != 0) {
                byte[] outBytesRem = new byte[outRem];
                j = 0;
				AppLog.debug("BXLSERVICE", "write(outSize<=PackagectsendBuffer1Size) :" + outRem);
                for (j = 0; j < outRem; j++) {
                    outBytesRem[j] = out[(sendBuffer256.length * fullChunks) + j];
                }
			    AppLog.debug("BXLSERVICE", "remind : " + outRem + " write(RemainderOfPackage1):" + outRem);
                // The remainder's write result is what the method returns, so a failure there
                // still comes back to the caller.
                result = connectedThread.write2(outBytesRem);
                SystemClock.sleep(60);
            }
        } else {
            // Same scheme with 4096-byte chunks and 20 ms pauses: 10000 bytes go out as 4096, 4096
            // and 1808.
            fullChunks = out.length / sendBuffer4096.length;
            int outRem = out.length % sendBuffer4096.length;
  		    if (out.length <= sendBuffer4096.length) {
				AppLog.debug("BXLSERVICE", "write(outSize<=PackagectsendBufferSize):" + out.length);
                result = connectedThread.write2(out);
                SystemClock.sleep(20);
                return result;
            }
	  	    int j = 0;
            for (int z = 0; z < fullChunks; z++) {
                for (j = 0; j < sendBuffer4096.length; j++) {
                    sendBuffer4096[j] = out[(sendBuffer4096.length * z) + j];
                }
                result = connectedThread.write2(sendBuffer4096);
				AppLog.debug("BXLSERVICE", "write(outSize>PackagectsendBufferSize):" + sendBuffer4096.length);
                if (result != 0) {
                    return result;
                }
                SystemClock.sleep(20);
            }
            if (outRem != 0) {
                byte[] outBytesRem = new byte[outRem];
                for (j = 0; j < outRem; j++) {
                    outBytesRem[j] = out[(sendBuffer4096.length * fullChunks) + j];
                }

                result = connectedThread.write2(outBytesRem);
				AppLog.debug("BXLSERVICE", "remind : " + outRem + " write(RemainderOfPackage):" + outRem);
                SystemClock.sleep(20);
            }
        }

        if (verbose) {
			AppLog.debug("BXLSERVICE", "write out.length  " + out.length + "ended..................");
        }
        return result;
    }

    /**
     * Closes any earlier threads, picks the first bonded device whose address starts with one of
     * three prefixes, starts a ConnectThread for it and waits up to about 5 seconds (499 polls of
     * 10 ms) for that thread to end. A bluetoothSocket still set then means success: a
     * ConnectedThread starts, connected is set and connectionType becomes 1. It returns 401 while
     * connectionType is 2, with no adapter, with Bluetooth off, with no matching device, after a
     * failed connect or on the timeout.
     */
    public synchronized int connectBluetooth() {
        int resultCb = 0;
        int numBondedDevices = 0;
        int maxCount = 5000;
        int msPerCount = 10;

        BuilderBase.init(null, 4);
        AppLog.debug("BXLSERVICE", "Bluetooth connect");
        if (connectionType == 2) {
            AppLog.debug("BXLSERVICE", "fail : Opened Connection of the WiFi_TCP ");
            return 401;
        }
        if (connectThread != null) {
            connectThread.close();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.interrupt();
            stopped = true;
            SystemClock.sleep(100);
            connectedThread.close();
            connectedThread = null;
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
			AppLog.debug("BXLSERVICE", "Device does not support Bluetooth");
            resultCb = 401;
            // connectionType goes back to 0 here, so a later reconnect() has no link to reopen and
            // returns 401.
            connectionType = 0;
        } else if (!bluetoothAdapter.isEnabled()) {
			AppLog.debug("BXLSERVICE", "Bluetooth is disable...trun on bluetooth.");
            resultCb = 401;
            connectionType = 0;
        } else {
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            numBondedDevices = pairedDevices.size();
            resultCb = 401;
            boolean deviceFound = false;
            if (numBondedDevices > 0) {
                for (BluetoothDevice device : pairedDevices) {
				    // Only the first bonded device with a matching prefix is tried; the break
				    // after this block skips the rest.
				    if (device.getAddress().startsWith("00:06") || device.getAddress().startsWith("00:19") || device.getAddress().startsWith("74:F0")) {
                        deviceFound = true;
						AppLog.debug("BXLSERVICE", "Bluetooth ConnectThread new ConnectThread(device)...");
                        connectThread = new ConnectThread(device);
                        connectThread.setDaemon(true);
                        connectThread.start();
                        int i = 1;
                        for (i = 1; i < maxCount / msPerCount; i++) {
							SystemClock.sleep(msPerCount);
                            // run() nulls bluetoothSocket when connect() throws and leaves it set
                            // when connect() returns, so once the thread has ended a non-null
                            // socket means the connection is open.
                            if (connectThread.isAlive() == false) {  
								if (bluetoothSocket != null) {
									AppLog.debug("BXLSERVICE", "Bluetooth connect success");
							        receivedCount = 0;
							        stopped = false;
							        connectedThread = new ConnectedThread(bluetoothSocket);
							        connectedThread.setDaemon(true);
							        connectedThread.start();
							        connected = true;
							        connectionType = 1;
							        resultCb = 0;
							        break;
								 } else {
									AppLog.debug("BXLSERVICE", "Bluetooth connect exception");
									break;
								 }
                            }
                            if (verbose) {
								AppLog.debug("BXLSERVICE", "Bluetooth connect waiting...." + (msPerCount * i) + "msec");
                            }
                        }
                        // i reaches 500 only when the loop ran out without a break, that is when
                        // the connect thread was still running after about 5 seconds.
                        if ((i >= (maxCount / msPerCount))) {
							AppLog.debug("BXLSERVICE", "Bluetooth connect timeout");
                            if (connectThread != null) {
                                connectThread.close();
                                connectThread = null;
                            }
                            resultCb = 401;
                        }
                        break;
                    }
                }
            }
            if (!deviceFound) {
				AppLog.debug("BXLSERVICE", "Bluetooth does not exist");
            }
        }

        return resultCb;
    }

    /**
     * USB replies are read into the shared receiveBuffer, the same buffer the reader thread and
     * queryPrinterModel use. The manager, activity, handler and deviceIndex are kept so reconnect()
     * can reopen the link.
     */
    public int connectUsb(UsbManager usbManager,Activity activity, Handler handler, int deviceIndex){
        int resultCb = 0;

        BuilderBase.init(activity, 3);
        this.usbManager = usbManager;
        this.activity = activity;
        this.handler = handler;
        this.usbIndex = deviceIndex;
        usbConnection = new UsbConnection(usbManager, activity, handler, receiveBuffer, deviceIndex);
        // On failure usbConnection is cleared but connectionType is left unchanged, so it can
        // still point at an earlier link type.
        if(usbConnection.open()){
			connectionType = 3;
            connected = true;
        } else {
            usbConnection = null;
            resultCb = 401;
        }

        return resultCb;
    }


    /**
     * Closes earlier threads, then opens a TCP socket to address:port inside the ConnectThread
     * constructor, which blocks the calling thread until the connect succeeds or fails; the
     * ConnectThread is never started here. If wifiSocket is set, a ConnectedThread reader starts,
     * connectionType becomes 2 and the address and port are saved for reconnect(). It returns 401
     * while connectionType is 1 or when the socket cannot be opened.
     */
    public synchronized int connectWifi(String address, int port) {
        int resultCb = 0;

        BuilderBase.init(null, 4);
        AppLog.debug("BXLSERVICE", "Wifi connect");
        if (connectThread != null) {
            connectThread.close();
            connectThread = null;
        }
        if (connectedThread != null) {
            // Unlike the Bluetooth path, the old reader is closed right after the interrupt with
            // no pause in between.
            connectedThread.interrupt();
            stopped = true;
            connectedThread.close();
            connectedThread = null;
        }
        if (connectionType == 1) {
			AppLog.debug("BXLSERVICE", "fail : Opened Connection of the BlueTooth ");
		    resultCb = 401;
        } else {
            connectThread = new ConnectThread(address, port);
            connectThread.setDaemon(true);
            if (wifiSocket != null) {
				AppLog.debug("BXLSERVICE", "WiFi connect success");
                receivedCount = 0;
                stopped = false;
                connectedThread = new ConnectedThread(wifiSocket);
                connectedThread.setDaemon(true);
                stopped = false;
                connectedThread.start();
                try {
                    // Setting daemon status on a thread that has already started throws
                    // IllegalThreadStateException, which is caught and logged here.
                    connectedThread.setDaemon(true);
                } catch (IllegalThreadStateException e) {
                    e.printStackTrace();
					AppLog.debug("BXLSERVICE", connectedThread.getState().toString());
                }
                connected = true;
                connectionType = 2;
                wifiAddress = address;
                wifiPort = port;
        	    resultCb = 0;
             } else {
				AppLog.debug("BXLSERVICE", "WiFi Connetion Error_Connect(String BtAddr)");
                resultCb = 401;
             }
        }
        return resultCb;
    }

    /**
     * Writes b as two lowercase hex digits into hexchar[0] and hexchar[1]. Example: (byte) 0xAF is
     * -81, b & 0xFF turns it into 175 = 10 * 16 + 15, which gives 'a' and 'f'.
     */
    public void toHexChars(byte b, char[] hexchar) {
        int itg = b & 0xFF;
        byte div = (byte) (itg / 16);
        byte r = (byte) (itg % 16);
        if (div < 10) {
            hexchar[0] = (char) (0x30 + div);
        } else hexchar[0] = (char) (0x61 + (div - 10));
        if (r < 10) {
            hexchar[1] = (char) (0x30 + r);
        } else hexchar[1] = (char) (0x61 + (r - 10));
    }

    /**
     * What it does depends on connectionType: on USB it closes the USB link and returns 0; on TCP
     * it reconnects if needed, writes 0x1D 'a' 0x00 and then disconnects after a 3000 ms pause;
     * otherwise it only calls disconnect with that pause. No reply is read, and the result is 0
     * unless the reconnect fails with 401.
     */
    public synchronized int getStatus() {
        int resultGetStat;
        int querytimeout = sleepTimeout;

        if(connectionType == 3){
            if(usbConnection != null) {
                usbConnection.close();
                usbConnection = null;
                connected = false;
            }
            return 0;
        }

        if (connectionType == 2) {
            if (!connected) {
                if (reconnect() != 0) {
                    if (protocolMode == 604) {
                        messageReceived = false;
                        messageType = 2;
                    }
				    AppLog.debug("BXLSERVICE", "GetStatus_Bluetooth reconnect fail");
                    return 401;
                }
            }
            byte[] readcmd = new byte[3];
            readcmd[0] = 0x1D;
            readcmd[1] = 'a';
            resultGetStat = writeBytes(readcmd);
            if (resultGetStat == 0) {
                messageReceived = true;
			}
        }

        return disconnect(querytimeout);
    }

    /**
     * Stops the reader and, after sleep milliseconds, interrupts and closes the reader and connect
     * threads, returning 0. On USB it only sets stopped and clears keepOpen, then returns 103
     * without closing anything. Bluetooth adds 100 ms pauses between the steps. connectionType
     * goes back to 0 except on TCP, which keeps 2 so later print calls can reconnect to the saved
     * address.
     */
    public int disconnect(int sleep) {
        int resultCb = 0;

        AppLog.debug("BXLSERVICE", "Bluetooth disconnect");
        // stopped is set first so the reader's loop exits once its current read returns instead of
        // reading again.
        stopped = true;
        keepOpen = false;
        if(connectionType == 3)
            return 103;
        connected = false;
		AppLog.debug("BXLSERVICE", "Bluetooth disconnect : sleep= " + sleep);
		if(connectionType == 1)	sleepMillis(100);

        if (sleep > 0) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
				AppLog.debug("BXLSERVICE", e.getMessage());
            }
        }

        if (connectedThread != null) {
            connectedThread.interrupt();
            stopped = true;
			if(connectionType == 1)	sleepMillis(100);
            connectedThread.close();
            connectedThread = null;
        }
        if (connectThread != null) {
            connectThread.interrupt();
			if(connectionType == 1)	sleepMillis(100);
            connectThread.close();
            connectThread = null;
        }

		if(connectionType == 1)	sleepMillis(100);
        if (connectionType != 2) {
            connectionType = 0;
        }
        return resultCb;
    }

    /**
     * Writes numLines LF bytes in one write after the status and reconnect checks; a 402 closes
     * both threads, and on TCP the link closes afterwards unless keepOpen is set. numLines 0
     * writes an empty array, and a negative count makes ByteBuffer.allocate throw.
     */
    public int lineFeed(int numLines) {
        int[] resultWrite = new int[1];
        ByteBuffer byteBuffer = null;
        byte[] byteArray = null;
        int idx;

        AppLog.debug("BXLSERVICE", "LineFeed");
        if (statusCode != 0) {
            AppLog.debug("BXLSERVICE", "LineFeed_Printer status fail : ");
            return statusCode;
        }

        if (!connected) {
            if (reconnect() != 0) {
                if (protocolMode == 604) {
                    messageReceived = false;
                    messageType = 2;
                }
                return 401;
            }
        }

        if (protocolMode == 604) {
            messageReceived = false;
            messageType = 2;
        }
        resultWrite[0] = 0;
        byteBuffer = ByteBuffer.allocate(LF.length * numLines);
        byteArray = byteBuffer.array();

        for (idx = 0; idx < byteArray.length; idx++) {
            byteArray[idx] = 0;
        }
        // Example: numLines 3 sends 0x0A 0x0A 0x0A in a single writeBytes call.
        for (idx = 0; idx < byteArray.length; idx++) {
            byteArray[idx] = LF[0];
        }
        resultWrite[0] = 0;
        messageReceived = true;
        receivedCount = 0;

        resultWrite[0] = writeBytes(byteBuffer.array());
        byteBuffer.clear();

        if (resultWrite[0] == 402) {
            connected = false;
			AppLog.debug("BXLSERVICE","LineFeed_write_ERROR");
            if (connectThread != null) {
                connectThread.close();
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.interrupt();
                stopped = true;
                SystemClock.sleep(100);
                connectedThread.close();
                connectedThread = null;
            }
			AppLog.debug("BXLSERVICE","LineFeed_Unable to write; closed the socket and get out");
        }

        if (protocolMode == 604) {
            messageReceived = false;
            messageType = 2;
        }

        if ((connectionType == 2) && (!keepOpen)) {
            disconnect(0);
        }

        return resultWrite[0];
    }

    /**
     * Same as printImageFile with the same arguments and result.
     */
    public int printBitmap(String fileName, int width, int alignment, int level) {
        return printImageFile(fileName, width, alignment, level);
    }

    /**
     * Reconnects if needed, prints with the locale charset chosen in the constructor, and closes a
     * TCP link afterwards unless keepOpen is set; printText by itself neither reconnects nor
     * closes the link.
     */
    public int printTextDefault(String stringToPrint, int alignment, int attribute, int textSize) {

        if (!connected) {
            if (reconnect() != 0) {
                if (protocolMode == 604) {
                    messageReceived = false;
                    messageType = 2;
                }
                return 401;
            }
        }

        int result = printText(stringToPrint, alignment, attribute, textSize, charsetName);

        if ((connectionType == 2) && (!keepOpen)) {
            disconnect(0);
        }
        return result;
    }

    /**
     * Builds one command array and sends it with a single writeBytes call: the auth packet (when
     * enabled), the 14-byte style block, the 3-byte alignment, the 3-byte size, the encoded text
     * and a final 0x00. An alignment outside 0..2, an attribute outside 0..15 or an invalid size
     * returns 201 before anything is written. Table charset names use the matching charsets class;
     * other names go to String.getBytes, and an unknown or null name falls back to the platform
     * default encoding.
     */
    public int printText(String stringToPrint, int alignment, int attribute, int textSize, String charset) {
        // 128 bytes is enough for the auth packet, which buildAuthPacket keeps at 25 bytes or
        // fewer.
        byte[] authCommand = new byte[128];
        byte[] alignCommand = new byte[3];
        // These locals hide the static templates of the same names; the builders copy into them,
        // so their lengths must match what each builder writes.
        byte[] styleCommand = new byte[14];
        byte[] sizeCommand = new byte[3];
        int offset;
        int[] retval = new int[1];
        byte[] bytetodecode = null;

		AppLog.debug("BXLSERVICE","PrintText");
        if (statusCode != 0) {
			AppLog.debug("BXLSERVICE", "PrintText_Printer status fail : ");
            return statusCode;
        }
        retval[0] = 0;

        if (protocolMode == 604) {
            messageReceived = false;
            messageType = 2;
        }
        // offset starts as the auth packet length, 0 when disabled, and then advances through the
        // array as each block is copied after it.
        offset = buildAuthPacket(authCommand);

        if ((retval[0] = buildAlignment(alignment, alignCommand)) == 201) {
            if (protocolMode == 604) {
                messageReceived = false;
                messageType = 2;
            }
            return 201;
        }

        if ((retval[0] = buildCharacterStyle(attribute, styleCommand)) == 201) {
            if (protocolMode == 604) {
                messageReceived = false;
                messageType = 2;
            }
            return 201;
        }

        if ((retval[0] = buildCharacterSize(textSize, sizeCommand)) == 201) {
            if (protocolMode == 604) {
                messageReceived = false;
                messageType = 2;
            }
            return 201;
        }

        boolean isEncodingPresent = true;
        try {
            // Each branch also decodes the encoded bytes back with the same charset, only so the
            // result can be logged.
            if (charset.equals("Cp437")) {
                bytetodecode = stringToPrint.getBytes(new Cp437Charset());
                String decodingString = new String(bytetodecode, new Cp437Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp737")) {
                bytetodecode = stringToPrint.getBytes(new Cp737Charset());
                String decodingString = new String(bytetodecode, new Cp737Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp775")) {
                bytetodecode = stringToPrint.getBytes(new Cp775Charset());
                String decodingString = new String(bytetodecode, new Cp775Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp850"))  {
                bytetodecode = stringToPrint.getBytes(new Cp850Charset());
                String decodingString = new String(bytetodecode, new Cp850Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp852")) {
                bytetodecode = stringToPrint.getBytes(new Cp852Charset());
                String decodingString = new String(bytetodecode, new Cp852Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp855")) {
                bytetodecode = stringToPrint.getBytes(new Cp855Charset());
                String decodingString = new String(bytetodecode, new Cp855Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp857")) {
                bytetodecode = stringToPrint.getBytes(new Cp857Charset());
                String decodingString = new String(bytetodecode, new Cp857Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp860")) {
                bytetodecode = stringToPrint.getBytes(new Cp860Charset());
                String decodingString = new String(bytetodecode, new Cp860Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp862")) {
                bytetodecode = stringToPrint.getBytes(new Cp862Charset());
                String decodingString = new String(bytetodecode, new Cp862Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp863")) {
                bytetodecode = stringToPrint.getBytes(new Cp863Charset());
                String decodingString = new String(bytetodecode, new Cp863Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp864")) {
                bytetodecode = stringToPrint.getBytes(new Cp864Charset());
                String decodingString = new String(bytetodecode, new Cp864Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp865")) {
                bytetodecode = stringToPrint.getBytes(new Cp865Charset());
                String decodingString = new String(bytetodecode, new Cp865Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("Cp866")) {
                bytetodecode = stringToPrint.getBytes(new Cp866Charset());
                String decodingString = new String(bytetodecode, new Cp866Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else if (charset.equals("windows-1251")) {
                bytetodecode = stringToPrint.getBytes(new Windows1251Charset());
	            String decodingString = new String(bytetodecode, new Windows1251Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
	        } else if (charset.equals("windows-1252")) {
	            bytetodecode = stringToPrint.getBytes(new Windows1252Charset());
	            String decodingString = new String(bytetodecode, new Windows1252Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
	        } else if (charset.equals("windows-1253")) {
	            bytetodecode = stringToPrint.getBytes(new Windows1253Charset());
	            String decodingString = new String(bytetodecode, new Windows1253Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
	        } else if (charset.equals("windows-1254")) {
	            bytetodecode = stringToPrint.getBytes(new Windows1254Charset());
	            String decodingString = new String(bytetodecode, new Windows1254Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
	        } else if (charset.equals("windows-1255")) {
	            bytetodecode = stringToPrint.getBytes(new Windows1255Charset());
	            String decodingString = new String(bytetodecode, new Windows1255Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
	        } else if (charset.equals("windows-1256")) {
	            bytetodecode = stringToPrint.getBytes(new Windows1256Charset());
	            String decodingString = new String(bytetodecode, new Windows1256Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
	        } else if (charset.equals("windows-1257")) {
	            bytetodecode = stringToPrint.getBytes(new Windows1257Charset());
	            String decodingString = new String(bytetodecode, new Windows1257Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
	        } else if (charset.equals("windows-1258")) {
	            bytetodecode = stringToPrint.getBytes(new Windows1258Charset());
	            String decodingString = new String(bytetodecode, new Windows1258Charset());
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            } else {
                bytetodecode = stringToPrint.getBytes(charset);
                String decodingString = new String(bytetodecode, charset);
                AppLog.debug("BXLSERVICE", "encodedString: "+decodingString);
            }
        } catch (NullPointerException  e) {
            isEncodingPresent = false;
    	    e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            isEncodingPresent = false;
    	    e.printStackTrace();
        }
        // The fallback encodes with the platform's default charset after a null name or an
        // unsupported charset name.
        if(!isEncodingPresent) {
        	bytetodecode = stringToPrint.getBytes();
        }

        // The layout is the auth packet (offset bytes, 0 when disabled), then style (14), alignment
        // (3), size (3), the text, and a final 0x00. The allocation has to match these lengths.
        ByteBuffer byteBuffer = ByteBuffer.allocate(offset + 3 + 14 + 3 + bytetodecode.length + 1);
        // Example with the auth packet disabled and 5 text bytes: 0 + 14 + 3 + 3 + 5 + 1 = 26
        // bytes, with the text at indexes 20 to 24 and the 0x00 at index 25.
        byte[] commandArray = byteBuffer.array();
        int totalLength;

        for (totalLength = 0; totalLength < commandArray.length; totalLength++) {
            commandArray[totalLength] = 0;
        }
        for (totalLength = 0; totalLength < offset; totalLength++) {
            commandArray[totalLength] = authCommand[totalLength];
        }

        for (totalLength = 0; totalLength < 14; totalLength++) {
            commandArray[totalLength + offset] = styleCommand[totalLength];
        }
        offset += 14;
        for (totalLength = 0; totalLength < 3; totalLength++) {
            commandArray[totalLength + offset] = alignCommand[totalLength];
        }
        offset += 3;

        for (totalLength = 0; totalLength < 3; totalLength++) {
            commandArray[totalLength + offset] = sizeCommand[totalLength];
        }
        offset += 3;

        for (totalLength = 0; totalLength < bytetodecode.length; totalLength++) {
            commandArray[totalLength + offset] = bytetodecode[totalLength];
        }

        totalLength = commandArray.length;
        commandArray[totalLength - 1] = 0x00;
        // messageReceived is set and receivedCount cleared before the write, so no reply is
        // awaited for printed text.
        messageReceived = true;
        receivedCount = 0;
        retval[0] = writeBytes(byteBuffer.array());
        byteBuffer.clear();

        if (retval[0] == 402) {
			AppLog.debug("BXLSERVICE","PrintText_write_ERROR");
            connected = false;
            if (connectThread != null) {
                connectThread.close();
                connectThread = null;
            }
            if (connectedThread != null) {
                connectedThread.interrupt();
                stopped = true;
                SystemClock.sleep(100);
                connectedThread.close();
                connectedThread = null;
            }
            AppLog.debug("BXLSERVICE","PrintText_Unable to write; closed the socket and get out");
        }

        if (protocolMode == 604) {
            messageReceived = false;
            messageType = 2;
        }
        return retval[0];
    }

    /**
     * Reopens whichever link type was last used. With connectionType 0 there is none to reopen,
     * and it returns 401.
     */
    public synchronized int reconnect() {
		int[] resultConnect = new int[]{401};
        
        AppLog.debug("BXLSERVICE", "ReConnect");
	    if (connectionType == 1) {
            resultConnect[0] = connectBluetooth();
        } else if(connectionType == 2) {
	    	// The address and port come from the last successful TCP connect; before any such
	    	// connect they are the empty string and 0.
	    	resultConnect[0] = connectWifi(wifiAddress,wifiPort);
        } else if(connectionType == 3) {
            resultConnect[0] = connectUsb(usbManager,activity,handler,usbIndex);
        }
	    return resultConnect[0];
    }

    /**
     * Opens the link for connectBluetooth or connectWifi and publishes the result through the
     * outer bluetoothSocket or wifiSocket field. The Bluetooth constructor only creates the socket
     * and run() connects it; the TCP constructor connects at once, and connectWifi does not start
     * the thread.
     */
    private class ConnectThread extends Thread {
        public ConnectThread(BluetoothDevice device) {
			AppLog.debug("BXLSERVICE","Bluetooth ConnectThread ..");
			BluetoothSocket btSocket = null;

			bluetoothDevice = device;

			Method method = null;
			try {
				// createInsecureRfcommSocket is found by reflection and called with channel 1; any
				// failure leaves bluetoothSocket null, which connectBluetooth later reads as a
				// failed connect.
				method = bluetoothDevice.getClass().getMethod(
						"createInsecureRfcommSocket", int.class);
				Log.i("BXLSERVICE",
						"BluetoothDevice.getMethod(createInsecureRfcommSocket): "
								+ method.toString());
			} catch (NoSuchMethodException e) {
				Log.e("BXLSERVICE", "getMethod: " + e.toString());
				bluetoothSocket = null;
				return;
			}
			try {
				btSocket = (BluetoothSocket) method.invoke(device, 1);
			} catch (IllegalArgumentException e) {
				Log.e("BXLSERVICE", "Method.invoke: " + e.toString());
				bluetoothSocket = null;
				return;
			} catch (IllegalAccessException e) {
				Log.e("BXLSERVICE", "Method.invoke: " + e.toString());
				bluetoothSocket = null;
				return;
			} catch (InvocationTargetException e) {
				Log.e("BXLSERVICE", "Method.invoke: " + e.toString());
				bluetoothSocket = null;
				return;
			}

			bluetoothSocket = btSocket;
        }

        public ConnectThread(String address, int port) {
            wifiSocket = null;
            try {wifiSocket = new Socket(address, port);
            } catch (IOException e) {
				e.printStackTrace();
                connected = false;
            }
        }

        /**
         * Closes the socket that fits connectionType, the Bluetooth socket for 1 and the TCP
         * socket for any other value, and clears that field.
         */
        public void close() {
        	try {
				AppLog.debug("BXLSERVICE","ConnectThread close socket");
                connected = false;
        	    if(connectionType == 1){
        	        if (bluetoothSocket != null){
            	        bluetoothSocket.close();
        	            bluetoothSocket = null;
        	        }
        	    } else {
        	        if(wifiSocket != null){
            	        wifiSocket.close();
        	            wifiSocket = null;
        	        }
        	    }
			} catch (IOException e) {
				Log.e("BXLSERVICE", "ConnectThread.cancel() " + e.toString());
			}
        }

        @Override
        public void run() {
			String msg = "";
			// Device discovery slows an RFCOMM connect, so any running scan is cancelled before
			// connect() is called.
			if (bluetoothAdapter.isDiscovering()) {
				Log.i("BXLSERVICE", ".BluetoothAdapter.cancelDiscovery(): " +
                            			bluetoothAdapter.cancelDiscovery());
			}

			try {
				AppLog.debug("BXLSERVICE", "BXLSERVICE connect thread try connect bluetooth socket");
				// connect() blocks until it succeeds or throws; on failure the socket is closed
				// and set to null, so connectBluetooth sees no socket once this thread ends.
				bluetoothSocket.connect();
				msg = "BXLSERVICE connection : mConnectThread connection complete..";
			} catch (IOException e) {
				Log.e("BXLSERVICE", "ConnectThread.run() connect exception: "+ e.toString());
				Log.e("BXLSERVICE", "BluetoothDevice.getBondState(): "+ bluetoothDevice.getBondState());
                connected = false;
				try {
					if (bluetoothSocket != null) {
						bluetoothSocket.close();
						bluetoothSocket = null;
					}
				} catch (IOException e1) {
					Log.e("BXLSERVICE", "ConnectThread.run()" + " close exception: " + e1.toString());
				}
				msg = "BXLSERVICE connection errors";
			   
            } catch (NullPointerException e) {
            	// A null bluetoothSocket from a failed reflection step ends here; connectBluetooth
            	// then finds no socket and returns 401.
            	e.printStackTrace();
				AppLog.debug("BXLSERVICE",e.toString());
				msg = "BXLSERVICE connection : mConnectThread connection complete..";
            }
            
			AppLog.debug("BXLSERVICE",msg);
        }

    }

    /**
     * Holds the streams of an open link: write2 sends bytes for writeBytes, and run() reads
     * replies until stopped is set or a read fails. Both constructors store the streams in the
     * outer inputStream and outputStream fields, so a new reader replaces the streams of the one
     * before it.
     */
    private class ConnectedThread extends Thread {
        char[] hexChars = new char[2];

        public ConnectedThread(BluetoothSocket socket) {
            InputStream tempIn = null;
            OutputStream tempOut = null;

			AppLog.debug("BXLSERVICE","ConnectedThread_Start");
            try {
                tempIn = socket.getInputStream();
                tempOut = socket.getOutputStream();
            } catch (IOException e) {
				e.printStackTrace();
                connected = false;
            }
            inputStream = tempIn;
            outputStream = tempOut;
        }

        public ConnectedThread(Socket socket) {
			AppLog.debug("BXLSERVICE","ConnectedThread_Start");
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
				Log.e("BXLSERVICE", "ConnectedThread exception: " + e.toString());
                connected = false;
            }
        }

        /**
         * Clears connected, closes both streams, then closes the socket that fits connectionType
         * and clears that socket field.
         */
        public void close() {
            try {
				AppLog.debug("BXLSERVICE", "ConnectedThread close socket");
                connected = false;
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null){
                    outputStream.close();
                    inputStream = null;
                }
        	    if(connectionType == 1){
        	        if (bluetoothSocket != null) {
						AppLog.debug("BXLSERVICE", "BluetoothSocket close");
            	        bluetoothSocket.close();
        	            bluetoothSocket = null;
        	        }
        	    } else {
        	        if(wifiSocket != null){
            	        wifiSocket.close();
        	            wifiSocket = null;
        	        }
        	    }
			} catch (IOException e) {
                e.printStackTrace();
				Log.e("BXLSERVICE", "ConnectedThread.cancel(): close exception: "+ e.toString());
			}
        }

        /**
         * Writes and flushes the whole buffer; an IOException clears connected and returns 402,
         * which writeBytes passes up and the print methods take as a lost link.
         */
        public int write2(byte[] buffer) {
            try {
                outputStream.write(buffer);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                connected = false;
				AppLog.debug("BXLSERVICE", "Data Write IOException..");
                return 402;
            }
            return 0;
        }

        /**
         * Each read is appended to receiveBuffer at totsize, which grows across reads until the
         * messageType rule finds the reply complete and resets it to 0. If an append would pass
         * the 3074-byte buffer, totsize restarts at 0 and older bytes get overwritten. A read that
         * throws ends the thread and clears connected.
         */
        @Override
        public void run() {
            int totsize = 0;

			AppLog.debug("BXLSERVICE","ConnectedThread Run Starated");
            try {
                // The outer do loop runs only once, since the break follows the inner loop; the
                // inner loop ends when stopped becomes true.
                do {
                    totsize = 0;
                    while (!stopped) { 
                    	
						AppLog.debug("BXLSERVICE","ConnectedThread(StandBYGet_message)");
                        // Blocks until bytes arrive; closing the stream from close() makes the
                        // blocked read throw an IOException, which ends the thread.
                        receivedCount = inputStream.read(readBuffer, 0, 1024);
						AppLog.debug("BXLSERVICE","ConnectedThread(Get_throw away message)");
                        if (messageReceived) {
							AppLog.debug("BXLSERVICE","throw away message");
                        }
                        // Example: with totsize 3000 and a 100-byte read, 3100 is more than 3074,
                        // so the new bytes are written from index 0.
                        if (totsize < 0 || totsize + receivedCount > receiveBuffer.length) {
                            totsize = 0;
                        }
                        for (int i = 0; i < receivedCount; i++) {
                            receiveBuffer[totsize + i] = readBuffer[i];
                        }
                        totsize += receivedCount;
                        if (verbose) {
                        	AppLog.debug("BXLSERVICE","Recv Ok : " + receivedCount + " " + totsize);
                            for (int i = 0; i < totsize; i++) {
                                toHexChars(receiveBuffer[i], hexChars);
								AppLog.debug("BXLSERVICE"," recvBuffer[" + i + "] = Dec: " + receiveBuffer[i] + " ,Hex :0x" + hexChars[0] + hexChars[1]);
                            }
                        }
                        // For messageType 0, 1, 3 and 11 a reply is complete once at least 1, 4, 5
                        // or 11 bytes have gathered; receivedCount then holds the total and
                        // messageReceived releases the waiting caller.
                        if (messageType == 0) {
                            if (verbose) 
								AppLog.debug("BXLSERVICE","MsgType == 0");
                            if (totsize >= 1) {
								AppLog.debug("BXLSERVICE","asembly message ok");
                                receivedCount = totsize;
                                messageReceived = true;
                                totsize = 0;
                            }
                        }
                        if (messageType == 1) {
                            if (verbose) 
								AppLog.debug("BXLSERVICE","MsgType == 1");
                            if (totsize >= 4) 
    					    {
								AppLog.debug("BXLSERVICE","asembly message ok");
                                receivedCount = totsize;
                                messageReceived = true;
                                totsize = 0;
                            }
                        }
                        // Type 2 waits for bytes ending in ETX CR LF that begin with STX, hold '1'
                        // at index 2 and a type byte 'A'..'G', then hands them to parseReceived.
                        // It never sets messageReceived, and bytes that end in the trailer but
                        // fail the header test keep adding to totsize.
                        if (messageType == 2) {
                            if (verbose) 
								AppLog.debug("BXLSERVICE","MsgType == 2");
        					if (totsize >= 3) {
        						if ((receiveBuffer[totsize - 3] == ETX) && (receiveBuffer[totsize - 2] == CR[0]) && (receiveBuffer[totsize - 1] == LF[0])) {
        							if (receiveBuffer[0] == STX && receiveBuffer[2] == (byte) 0x31 && (receiveBuffer[1] == (byte) 0x41 || receiveBuffer[1] == (byte) 0x42 || receiveBuffer[1] == (byte) 0x43  || receiveBuffer[1] == (byte) 0x44  || receiveBuffer[1] == (byte) 0x45  || receiveBuffer[1] == (byte) 0x46 || receiveBuffer[1] == (byte) 0x47)) {
								    receivedCount = totsize;
                                    parseReceived(receiveBuffer, receivedCount);
                                    receivedCount = 0;
                                    totsize = 0;
        							}
        						}
        					}
                        }
                        if (messageType == 3) {
                            if (verbose) 
								AppLog.debug("BXLSERVICE","MsgType == 3");
                            if (totsize >= 5) {
								AppLog.debug("BXLSERVICE","asembly message ok");
                                receivedCount = totsize;
                                messageReceived = true;
                                totsize = 0;
           					}
                        }

                        if (messageType == 11) {
                            if (verbose)
								AppLog.debug("BXLSERVICE","MsgType == 11");
                            if (totsize >= 11) {
								AppLog.debug("BXLSERVICE","asembly message ok");
                                receivedCount = totsize;
                                messageReceived = true;
                                totsize = 0;    

                                // After an 11-byte reply the type falls back to 1, so the next
                                // reply is complete at 4 bytes.
                                messageType = 1;
                            }
                        }
                    }
                    break;
                } while (true);
            } catch (IOException e) {
                e.printStackTrace();
				AppLog.debug("BXLSERVICE","ConnectedThread IOException.." + e.toString());
                connected = false;
            }
        }
    }
}
