/*
 * Mutable record for one item: type, id, amount, state and tile position. read() fills five ints
 * in the order id, amount, state, x, y, and writePayload writes the same five, 20 bytes. The type
 * is not part of either; it is the packet opcode instead, and it stays 0 until setType is called.
 */
package cave.common.item;

import cave.common.Packet;
import cave.common.PacketOutputStream;

import java.io.*;

public final class ItemData implements Packet {
  private byte type;
  private int id, amount, state, x, y;

  public final void setType(byte type) {
    this.type = type;
  }

  public final byte getType() {
    return type;
  }

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final int getId() {
    return id;
  }

  public final int getAmount() {
    return amount;
  }

  public final int getState() {
    return state;
  }

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  /**
   * Reads only the five ints. The type must already be known, for example from the opcode that
   * introduced the message.
   */
  public final void read(DataInputStream input) throws IOException {
    id = input.readInt();
    amount = input.readInt();
    state = input.readInt();
    x = input.readInt();
    y = input.readInt();
  }

  @Override
  public final byte getOpcode() {
    return type;
  }

  @Override
  public final void writePayload(PacketOutputStream output) throws IOException {
    output.writeInt(id);
    output.writeInt(amount);
    output.writeInt(state);
    output.writeInt(x);
    output.writeInt(y);
  }
}
