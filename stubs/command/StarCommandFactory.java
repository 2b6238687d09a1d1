// Stand-in for Star's printer SDK (not served by any registry here): hands out command builders.
package command;

/**
 * Makes a command builder for a printer model.
 */
public class StarCommandFactory {
    public enum StarPrinterModel {
        StarPRNT
    }

    /** The same models under the other name the callers use. */
    public interface PrinterModel {
        StarPrinterModel StarPRNT = StarPrinterModel.StarPRNT;
    }

    public static StarCommandBuilder create(StarPrinterModel model) {
        return new StarCommandBuilder();
    }

    public static StarCommandBuilder createBuilder(StarPrinterModel model) {
        return create(model);
    }
}
