package delivery;

import encoding.CodedEnum;

/**
 * Values to expose messages dropping reasons.
 */
public final class DropEvent {
  /**
   * Shared default instance with age 0 and REASON_UNKNOWN, the same as a fresh Builder.
   */
  private static final DropEvent DEFAULT = DropEvent.builder().build();
  private final long ageMillis;
  private final DropReason reason;

  /**
   * Package-private, so callers outside the package create instances through builder().
   */
  DropEvent(long ageMillis, DropReason reason) {
    this.ageMillis = ageMillis;
    this.reason = reason;
  }

  /**
   * Obtain {@link Builder} used to create new {@link DropEvent} instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  public long getAgeMillis() {
    return ageMillis;
  }

  public DropReason getReason() {
    return reason;
  }

  @SuppressWarnings("unused")
  public enum DropReason implements CodedEnum {
    /**
     * Codes are given explicitly, so reordering the constants keeps each code. Changing a number
     * changes what getCode reports.
     */
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    CACHE_FULL(2),
    PAYLOAD_TOO_BIG(3),
    MAX_RETRIES_REACHED(4),
    INVALID_PAYLOD(5),
    SERVER_ERROR(6);

    private final int code;

    DropReason(final int code) {
      this.code = code;
    }

    @Override
    public int getCode() {
      return code;
    }
  }

  /**
   * Support-class to ease creating new {@link DropEvent} instances.
   */
  public static final class Builder {
    private long ageMillis = 0L;
    private DropReason reason = DropReason.REASON_UNKNOWN;

    Builder() {}

    /**
     * Obtain a newly constructed {@link DropEvent} instance based on the contents of the
     * {@code Builder}.
     */
    public DropEvent build() {
      return new DropEvent(ageMillis, reason);
    }

    /**
     * Each setter returns the Builder so calls can be chained before build().
     */
    public Builder setAgeMillis(long val) {
      ageMillis = val;
      return this;
    }

    public Builder setReason(DropReason val) {
      reason = val;
      return this;
    }
  }
}
