// A plain stand-in for the game server, not the real one; all in memory.
import cave.common.config.Config;
import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;

public class Server extends Thread {
  static final List<Server> online = new CopyOnWriteArrayList<>();
  static final List<Object[]> ground = new CopyOnWriteArrayList<>(); // type, id, amount, state, x, y
  static final Map<String, String[]> accounts = new Hashtable<>();
  static KeyPair keys;
  static String first;
  static int ids;
  static final byte[] world = new byte[40 * 30];
  final Socket socket;
  String name, salt;
  int id, x;

  Server(Socket socket) {
    this.socket = socket;
  }

  public static void main(String[] args) throws Exception {
    keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    ServerSocket server = new ServerSocket(Config.instance.getSection("host").getInt("port"), 50, InetAddress.getLoopbackAddress());
    while (true)
      new Server(server.accept()).start();
  }

  static synchronized int newId() {
    return ++ids;
  }

  synchronized void send(int opcode, Object... parts) {
    try {
      DataOutputStream o = new DataOutputStream(socket.getOutputStream());
      o.writeByte(opcode);
      for (Object part : parts) {
        if (part instanceof Byte b) o.writeByte(b);
        else if (part instanceof Short s) o.writeShort(s);
        else if (part instanceof Integer i) o.writeInt(i);
        else if (part instanceof Long l) o.writeLong(l);
        else if (part instanceof Boolean b) o.writeBoolean(b);
        else if (part instanceof String s) o.writeUTF(s);
        else o.write((byte[]) part);
      }
    } catch (IOException e) { // its own thread sees it go
    }
  }

  static void all(Server except, int opcode, Object... parts) {
    for (Server client : online)
      if (client != except)
        client.send(opcode, parts);
  }

  static void gone(int id) {
    ground.removeIf(item -> item[1].equals(id));
    all(null, 10, id);
  }

  // the player itself also gets a string: an empty one
  void named(Server to, boolean self) {
    to.send(3, true, (byte) 1, id, name, x, 5, new byte[self ? 2 : 0]);
  }

  void enter(String name) {
    this.name = name;
    x = 2 + (id = newId()) % 30;
    named(this, true);
    send(4, (byte) 40, (byte) 30, world);
    send(1, true, System.currentTimeMillis());
    for (Server client : online) {
      client.named(this, false);
      named(client, false);
    }
    for (int way = 0; way < 4; way++)
      send(3, false, (byte) 2, newId(), (byte) 20, (byte) 15, (byte) 0, "monster");
    Object[] coin = {(byte) 30, newId(), 10, 0, x + 2, 5};
    ground.add(coin);
    send(9, coin);
    online.add(this);
  }

  public void run() {
    try (socket) {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      while (true) {
        switch (in.readByte()) {
        case 65 -> send(13, salt = Long.toHexString(new SecureRandom().nextLong()));
        case 66 -> { // in two parts, as TCP may
          byte[] key = keys.getPublic().getEncoded();
          send(14, (short) key.length, key[0]);
          sleep(99);
          socket.getOutputStream().write(key, 1, key.length - 1);
        }
        case 57 -> {
          String name = in.readUTF();
          byte[] secret = in.readNBytes(in.readShort());
          String email = in.readUTF();
          in.skipBytes(5);
          Cipher cipher = Cipher.getInstance("RSA");
          cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
          if (accounts.isEmpty())
            first = name;
          if (accounts.putIfAbsent(name, new String[] {new String(cipher.doFinal(secret)), email}) != null)
            send(7, (byte) 3);
          else
            enter(name);
        }
        case 53 -> {
          String name = in.readUTF(), hash = in.readUTF();
          String[] account = accounts.get(name);
          if (account == null)
            send(7, (byte) 2);
          else if (!hash.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + account[0]).getBytes()))))
            send(7, (byte) 1);
          else if (online.stream().anyMatch(client -> name.equals(client.name)))
            send(7, (byte) 4);
          else
            enter(name);
        }
        case 52 -> {
          String line = in.readUTF();
          String[] words = line.split(" ", 3);
          for (Server client : online)
            if (words.length < 3 || !words[0].equals("/w"))
              client.send(2, id, line);
            else if (client.name.equals(words[1]))
              client.send(7, (byte) 11, name, words[2]);
        }
        case 58 -> {
          in.readBoolean();
          send(7, (byte) 7, (short) (System.currentTimeMillis() - in.readLong()));
        }
        case 62 -> all(this, 6, (short) id, in.readNBytes(17));
        case 56 -> {
          in.readByte();
          if (!ground.isEmpty()) {
            Object[] item = ground.remove(0);
            send(8, item);
            all(this, 10, item[1]);
          }
        }
        case 59 -> all(null, 5, in.readInt());
        case 60 -> {
          Object[] item = {in.readByte(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()};
          item[1] = newId();
          ground.add(item);
          all(null, 9, item);
        }
        case 61 -> gone(in.readInt());
        case 63 -> {
          in.readInt();
          for (int n = in.readByte(); n > 0; n--)
            gone(in.readInt());
        }
        case 64 -> {
          in.readNBytes(in.readByte() * in.readByte());
          send(7, (byte) (name.equals(first) ? 9 : 10));
        }
        case 54 -> {
          in.readInt();
          send(11);
        }
        case 55 -> send(12);
        }
      }
    } catch (Exception e) {
      if (online.remove(this))
        all(null, 5, id);
    }
  }
}
