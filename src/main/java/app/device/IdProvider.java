/*
 * DeviceInfo.getDeviceIdentifier treats a null or empty getId result as no id and moves on to the
 * next provider.
 */
package app.device;

/**
 * One source of a device id, named by the kind of id it gives.
 */
public abstract class IdProvider {
  protected final String name;

  public IdProvider(String name) {
    this.name = name;
  }

  public abstract String getId();
}
