/*
 * Holds the content, styling, size and scheduling values of one in-app message, all set in one
 * constructor call. isExpired checks expiryTime against the current wall-clock time, and
 * displayTime is the only value meant to change after construction.
 */
package app.inapp;

import com.helpshift.proactive.InAppViewConstants$InAppNotificationType;

import org.json.JSONObject;

/**
 * InAppMessage
 *
 * Data carrier for in-app message content. All fields are final except
 * the display time.
 *
 * Fields:
 *   campaignId, title, body, buttonText, buttonUrl                 — message content
 *   InAppViewConstants$InAppNotificationType type                 — display style variant
 *   long startTime, expiryTime, endTime, displayTime                 — scheduling
 */
public class InAppMessage {
  public final String campaignId;
  public final String title;
  public final String body;
  public final String buttonText;

  public final String buttonUrl;

  public final String secondaryButtonText;

  public final String secondaryButtonUrl;

  public final String backgroundColor;

  public final boolean cancelable;

  public final long startTime;
  public final long expiryTime;
  public final long endTime;

  /**
   * Stays 0 until setDisplayTime is called or the public field is written directly.
   */
  public long displayTime = 0L;

  public final int height;
  public final int priority;
  public final int width;

  public final String imageUrl;
  public final InAppViewConstants$InAppNotificationType type;

  public final JSONObject payload;

  public final boolean isTest;
  public final boolean dismissible;
  public final String styleName;
  public final String languageCode;

  /**
   * The parameter order differs from the field order: type comes fourth, width comes before
   * height, and isTest comes last. Callers must follow this list, not the field declarations, or
   * same-typed values will land in the wrong fields.
   */
  public InAppMessage(
      String campaignId,
      String title,
      String body,
      InAppViewConstants$InAppNotificationType type,
      String imageUrl,
      int priority,
      boolean dismissible,
      JSONObject payload,
      String buttonText,
      String buttonUrl,
      String secondaryButtonText,
      String secondaryButtonUrl,
      boolean cancelable,
      long startTime,
      long expiryTime,
      long endTime,
      String styleName,
      String languageCode,
      int width,
      int height,
      String backgroundColor,
      boolean isTest) {
    this.campaignId = campaignId;
    this.title = title;
    this.body = body;
    this.payload = payload;
    this.type = type;
    this.imageUrl = imageUrl;
    this.priority = priority;
    this.dismissible = dismissible;
    this.buttonText = buttonText;
    this.buttonUrl = buttonUrl;
    this.secondaryButtonText = secondaryButtonText;
    this.secondaryButtonUrl = secondaryButtonUrl;
    this.cancelable = cancelable;
    this.startTime = startTime;
    this.expiryTime = expiryTime;
    this.endTime = endTime;
    this.width = width;
    this.height = height;
    this.backgroundColor = backgroundColor;
    this.isTest = isTest;
    this.styleName = styleName;
    this.languageCode = languageCode;
  }

  public boolean isExpired() {
    // The comparison is strict, so a message whose expiryTime equals the current millisecond is
    // not yet expired; expiryTime must be in epoch milliseconds for this to be meaningful.
    return expiryTime < System.currentTimeMillis();
  }

  public void setDisplayTime(long displayTime) {
    // Applies no range check; any long, including past or negative values, is stored as given.
    this.displayTime = displayTime;
  }
}
