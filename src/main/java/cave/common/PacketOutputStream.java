/*
 * DataOutputStream used as the type of Connection's output and of writeWorld's argument; it adds
 * no behaviour.
 */
package cave.common;

import java.io.*;

public final class PacketOutputStream extends DataOutputStream {
  public PacketOutputStream(OutputStream out)
  {
    super(out);
  }
}
