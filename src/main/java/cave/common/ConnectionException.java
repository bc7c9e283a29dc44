/*
 * Checked exception that wraps the IOException behind a failed connect or a broken read loop;
 * getCause returns it.
 */
package cave.common;

import java.io.IOException;

public final class ConnectionException extends Exception {
  public ConnectionException(IOException cause)
  {
    super(cause);
  }
}
