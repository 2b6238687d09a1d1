package printer.service;

/**
 * The printer state that BxlService keeps beside its link; it holds nothing yet.
 */
public class StateHolder {
}
