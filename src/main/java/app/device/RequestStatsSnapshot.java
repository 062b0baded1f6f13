/*
 * Holds the request counters that RequestStats saved, and RequestStats.loadSnapshot reads them
 * back into it. Values are only set and read, with no checks, so a count never set reads as zero.
 */
package app.device;

/**
 * The request counts that RequestStats saved.
 */
public class RequestStatsSnapshot {
  private int failureCount;
  /**
   * The time the last request took, in milliseconds, as the report example prints it.
   */
  private int requestDuration;
  private int successCount;

  public int getFailureCount() {
    return failureCount;
  }

  public void setFailureCount(int failureCount) {
    this.failureCount = failureCount;
  }

  public int getRequestDuration() {
    return requestDuration;
  }

  public void setRequestDuration(int requestDuration) {
    this.requestDuration = requestDuration;
  }

  public int getSuccessCount() {
    return successCount;
  }

  public void setSuccessCount(int successCount) {
    this.successCount = successCount;
  }
}
