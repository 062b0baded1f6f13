/*
 * Gives set headers a type of their own, carrying the same element type and size as a list header.
 */
package app.device;

public class SetHeader extends ListHeader {
  public SetHeader(byte elemType, int size) {
    super(elemType, size);
  }
}
