// Stand-in for Star's printer SDK (not served by any registry here): the port's error.
package port;

/**
 * Thrown when the port can't be opened, written or closed.
 */
public class PortException extends Exception {
    public PortException(String message, Throwable cause) {
        super(message, cause);
    }
}
