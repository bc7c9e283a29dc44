/*
 * Something Connection.sendPacket can send: getOpcode gives the leading byte and writePayload the
 * bytes after it.
 */
package cave.common;

import java.io.IOException;

public interface Packet {
  byte getOpcode();

  void writePayload(PacketOutputStream output) throws IOException;
}
