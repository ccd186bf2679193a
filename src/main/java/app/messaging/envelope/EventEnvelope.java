/*
 * Wraps one MessagingClientEvent and can only be created through Builder, because the constructor
 * is package-private. The builder's event starts as null, so calling build() without setEvent
 * gives an envelope whose getEvent returns null. toBytes returns whatever the static helper
 * produces for this envelope.
 */
package app.messaging.envelope;

import com.google.firebase.messaging.j0_2;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

public final class EventEnvelope {
  private final MessagingClientEvent event;

  private static final EventEnvelope EMPTY = builder().build();

  EventEnvelope(MessagingClientEvent event) {
    this.event = event;
  }

  public static Builder builder() {
    return new Builder();
  }

  public MessagingClientEvent getEvent() {
    return event;
  }

  public byte[] toBytes() {
    return j0_2.a(this);
  }

  public static final class Builder {
    private MessagingClientEvent event = null;

    Builder() {}

    public EventEnvelope build() {
      return new EventEnvelope(event);
    }

    public Builder setEvent(MessagingClientEvent event) {
      this.event = event;
      return this;
    }
  }
}
