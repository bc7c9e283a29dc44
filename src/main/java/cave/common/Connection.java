/*
 * Base for one socket connection. open() wraps the socket's streams and starts a reader thread.
 * That thread reads one opcode byte at a time and hands it to the matching abstract method, which
 * must read that message's payload. sendPacket writes an opcode, the payload and a flush, and it
 * is synchronized so packets sent from different threads do not mix. Any IOException in the
 * reader, including end of stream or a closed socket, ends the loop and is reported once through
 * onConnectionError. open must run before flush, sendPacket or close, because the streams and
 * socket are null until then.
 */
package cave.common;

import java.io.*;
import java.net.Socket;

public abstract class Connection {
  protected DataInputStream input;
  protected PacketOutputStream output;
  protected boolean connected;
  private Socket socket;

  public final void open(Socket socket) throws IOException {
    this.socket = socket;
    input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    output = new PacketOutputStream(socket.getOutputStream());
    new Thread(() -> {
      try {
        while (true) {
          // readByte throws EOFException when the stream ends, and a blocked read fails once
          // close() shuts the socket; both leave the loop.
          switch (input.readByte()) {
          // An opcode outside 1 to 14 matches no case and consumes nothing more, so the next byte
          // is read as an opcode.
          case 1 -> readTimestamp();
          case 2 -> readText();
          case 3 -> readEntityUpdate();
          case 4 -> readWorldRefresh();
          case 5 -> readEntityRemoved();
          case 6 -> readEntityAction();
          case 7 -> readErrorCode();
          case 8 -> readItem();
          case 9 -> readEntityAdd();
          case 10 -> readItemRemoved();
          case 11 -> readTextFlag();
          case 12 -> readStoryFlag();
          case 13 -> readSalt();
          case 14 -> sendRsaLogin();
          }
        }
      } catch (IOException e) {
        onConnectionError(new ConnectionException(e));
      }
    }).start();
  }

  public final void flush() throws IOException {
    output.flush();
  }

  public final void close() {
    // This class only ever clears connected; setting it is left to subclasses.
    connected = false;
    try {
      socket.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Holds the lock until the flush, so one packet's bytes are never split by another sender.
   */
  public final synchronized void sendPacket(Packet packet) throws IOException {
    output.writeByte(packet.getOpcode());
    packet.writePayload(output);
    flush();
  }

  public abstract void connect() throws ConnectionException;
  public abstract void onConnectionError(ConnectionException exc);

  public abstract void readTimestamp() throws IOException;
  public abstract void readText() throws IOException;
  public abstract void readEntityUpdate() throws IOException;
  public abstract void readWorldRefresh() throws IOException;
  public abstract void readEntityRemoved() throws IOException;
  public abstract void readEntityAction() throws IOException;
  public abstract void readErrorCode() throws IOException;
  public abstract void readItem() throws IOException;
  public abstract void readEntityAdd() throws IOException;
  public abstract void readItemRemoved() throws IOException;
  public abstract void readTextFlag() throws IOException;
  public abstract void readStoryFlag() throws IOException;
  public abstract void readSalt() throws IOException;
  public abstract void sendRsaLogin() throws IOException;
}
