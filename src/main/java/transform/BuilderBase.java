package transform;

/**
 * Common base of the transform builders.
 */
public interface BuilderBase {
}
