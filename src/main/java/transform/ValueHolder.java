package transform;

/**
 * Something that holds a value of type T.
 */
public interface ValueHolder<T> {
}
