/*
 * Generic interface that combines a data value and an element into an extra value, is a
 * ValueHolder of that extra type, and produces a builder that is itself such a binary function.
 */
package transform;

import function.BinaryFunction;

public interface Transformer<DataT, ElementT, ExtraT extends Object>
    extends ValueHolder<ExtraT>, BinaryFunction<DataT, ElementT, ExtraT> {
  TransformBuilder<DataT, ElementT, ExtraT> newBuilder();

  ExtraT combine(DataT object, ElementT next);

  interface TransformBuilder<DataT, ElementT, ExtraT extends Object>
      extends BuilderBase, BinaryFunction<DataT, ElementT, ExtraT> {
  }
}
