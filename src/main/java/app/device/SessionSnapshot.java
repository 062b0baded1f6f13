package app.device;

/**
 * The request counts that SessionTracker2 saved.
 */
public class SessionSnapshot {
  private int eventCount;
  private int sessionDuration;
  private int sessionCount;

  public int getEventCount() {
    return eventCount;
  }

  public void setEventCount(int eventCount) {
    this.eventCount = eventCount;
  }

  public int getSessionDuration() {
    return sessionDuration;
  }

  public void setSessionDuration(int sessionDuration) {
    this.sessionDuration = sessionDuration;
  }

  public int getSessionCount() {
    return sessionCount;
  }

  public void setSessionCount(int sessionCount) {
    this.sessionCount = sessionCount;
  }
}
