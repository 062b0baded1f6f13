/*
 * An immutable value: both fields are final and are set only by the constructor.
 */
package app.device;

/**
 * A finished page timing: its name and how long it ran, in milliseconds.
 */
public class TimingSample {
  public final String name;
  public final long duration;

  public TimingSample(String name, long duration) {
    this.name = name;
    this.duration = duration;
  }
}
