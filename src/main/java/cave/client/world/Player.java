/*
 * Entity that turns held arrow bits into velocity and a facing, and serialises its movement as a
 * packet with opcode 62. The payload holds the same fields in the same order as Entity.read.
 */
package cave.client.world;

import cave.client.Game;
import cave.common.Entity;
import cave.common.Packet;
import cave.common.PacketOutputStream;

import java.io.IOException;

public class Player extends Entity implements Packet {
  public Player(byte type, int id, int state, Game game)
  {
    super(type, id);
  }

  // keys: 1 up, 2 down, 4 left, 8 right
  public final void applyKeys(byte keys) {
    // Right bit minus left bit, times speed. Keys 9 (up and right) give dx 0.1 and dy -0.1, and
    // the facing becomes 1 because dy is tested first.
    dx = ((keys >> 3 & 1) - (keys >> 2 & 1)) * speed;
    dy = ((keys >> 1 & 1) - (keys & 1)) * speed;
    // With no keys held, the velocity is zero and the last facing is kept.
    if (dx != 0 || dy != 0)
      direction = (byte) (dy < 0 ? 1 : dy > 0 ? 2 : dx < 0 ? 3 : 4);
    setChanged(true);
  }

  public final void spawn() {
    // The facing is derived from the id: id 6 gives 1 + 6 % 4 = 3.
    direction = (byte) (1 + getId() % 4);
  }

  @Override
  public final byte getOpcode() {
    return 62;
  }

  @Override
  public final void writePayload(PacketOutputStream output) throws IOException {
    // Four floats and one byte, 17 bytes after the opcode.
    output.writeFloat(x);
    output.writeFloat(y);
    output.writeFloat(dx);
    output.writeFloat(dy);
    output.writeByte(direction);
  }
}
