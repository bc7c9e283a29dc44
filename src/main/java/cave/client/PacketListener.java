/*
 * Callback for a submitted line of text; ChatPanel passes the field's contents to handleCommand.
 */
package cave.client;

public interface PacketListener {
  void handleCommand(String line);
}
