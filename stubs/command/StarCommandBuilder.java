// Stand-in for Star's printer SDK (not served by any registry here): collects ESC/POS commands
// for the document, one line per appendText call.
package command;

import java.io.ByteArrayOutputStream;

/**
 * Gathers the bytes of one document: initialize, align, text lines and a cut.
 */
public class StarCommandBuilder {
    public enum CutMode {
        PartialCutWithFeed(0x42);

        final int code;

        CutMode(int code) {
            this.code = code;
        }
    }

    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();

    /** ESC @ */
    public void initialize() {
        commands.write(0x1B);
        commands.write(0x40);
    }

    /** Nothing to send: the document starts with the bytes that follow. */
    public void beginDocument() {
    }

    /** ESC a 1 */
    public void alignCenter() {
        commands.write(0x1B);
        commands.write(0x61);
        commands.write(1);
    }

    /** The text, then a line feed. */
    public void appendText(byte[] text) {
        commands.write(text, 0, text.length);
        commands.write(0x0A);
    }

    /** The bytes as they are, with no line feed. */
    public void append(byte[] data) {
        commands.write(data, 0, data.length);
    }

    /** GS V m 0 */
    public void cut(CutMode mode) {
        commands.write(0x1D);
        commands.write(0x56);
        commands.write(mode.code);
        commands.write(0);
    }

    public void appendCut(CutMode mode) {
        cut(mode);
    }

    public byte[] build() {
        return commands.toByteArray();
    }

    public byte[] getCommands() {
        return build();
    }
}
