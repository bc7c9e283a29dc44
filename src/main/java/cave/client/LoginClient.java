/*
 * Runs the client side of a game connection. It opens a socket to the configured host, logs in or
 * registers, and then trades opcode-tagged messages with the server. connect sends a salt request
 * at once. submitLogin then either sends a salted, name-bound SHA-256 login hash, or stores the
 * registration data and asks for an RSA key; sendRsaLogin answers that key with an encrypted
 * registration. The overridden read handlers update the screen's entities, inventory and messages,
 * and the first named-player update taken while not connected makes that player the local one.
 * Each send method writes to the shared output stream and is synchronized on this object, except
 * sendSave.
 */
package cave.client;

import cave.client.world.ChatPanel;
import cave.client.world.Item;
import cave.client.world.NamedPlayer;
import cave.client.world.Player;
import cave.common.Connection;
import cave.common.ConnectionException;
import cave.common.Entity;
import cave.common.Packet;
import cave.common.PacketOutputStream;
import cave.common.config.Config;
import cave.common.config.ConfigSection;
import cave.common.item.ItemData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;

public final class LoginClient extends Connection
  implements Packet, PacketListener {
  /**
   * Set by the first named entity update taken while not connected and null until then, so
   * writePayload unboxing it earlier would throw NullPointerException.
   */
  private Integer mPlayerId;
  private String mPlayerName;
  private ClientScreen screen;
  private Game game;
  private String accountName;
  private String password;
  private String email;
  private int characterIndex;
  private int clientVersion;
  /**
   * Shared by every LoginClient instance and keyed by entity id, so a player seen once is reused
   * for later updates with that id.
   */
  private static Hashtable cachedPlayers = new Hashtable();

  /**
   * Filled by readSalt; the login hash in sendLoginHash only matches what the server expects once
   * this reply has arrived.
   */
  private String salt;
  private PublicKey publicKey;

  public LoginClient(Game game, ClientScreen screen)
  {
    this.game = game;
    this.screen = screen;
  }

  @Override
  public final byte getOpcode()
  {
    // The same byte that sendLoginHash writes ahead of a login.
    return 53;
  }

  final Integer getPlayerId() {
    return mPlayerId;
  }

  @Override
  public final void writePayload(PacketOutputStream output) throws IOException {
    output.writeInt(mPlayerId);
    output.writeUTF(mPlayerName);
  }

  @Override
  public final void handleCommand(String s) {
    // Empty input is ignored completely and sends no chat.
    if (!s.equals("")) {
      // "/rec" only toggles recording and is never sent as chat.
      if (s.equals("/rec"))
      {
        Game.instance.toggleRecording();

        if (screen.recording)
        {
          // Stopping discards the recorded frames, and System.gc is a hint to reclaim their
          // memory.
          screen.recording = false;
          screen.recordedFrames = null;
          System.gc();
        } else {
          screen.startRecording();
        }
        return;
      }
      // "lol" while recording stops capture and hands the frames to a Recorder thread; the text
      // still goes out as chat below.
      if ((s.equals("lol")) && (screen.recording)) {
        screen.recording = false;

        new Thread(new Recorder(this, screen), "Recorder").start();
      }

      // Send failures are printed and not passed on to the caller.
      try {
        sendChat(s);
      } catch (IOException exc) {
        exc.printStackTrace();
      }
    }
  }

  public final void submitLogin(String name, String password, String email, int characterIndex, int clientVersion)
    throws IOException
  {
    if (0 < name.length()) {
      if (0 < password.length()) {
        // A null or empty e-mail selects the plain login path (the last else below); a non-empty
        // one means registration.
        if ((email != null) && (0 < email.length())) {
          if ((0 < email.indexOf("@")) && (email.lastIndexOf(".") > email.indexOf("@")) && (email.length() - 2 > email.lastIndexOf(".")))
          {
            // Registration also needs a positive character index.
            if (0 < characterIndex) {
              requestPublicKey(name, password, email, characterIndex, clientVersion);
            } else
              screen.showMessage("select character");
          }
          else screen.showMessage("wrong e-mail address"); 
        }
        else sendLoginHash(name, password);
      }
      else
        screen.showMessage("enter password");
    }
    else screen.showMessage("enter name");
  }

  /**
   * Opcode 58 sends back the flag and time value just read by readTimestamp.
   */
  private synchronized void sendTimestamp(boolean flag, long l)
    throws IOException
  {
    output.writeByte(58);
    output.writeBoolean(flag);
    output.writeLong(l);
    flush();
  }

  /**
   * Chat written before login is dropped without error.
   */
  private synchronized void sendChat(String s) throws IOException {
    if (connected) {
      output.writeByte(52);
      output.writeUTF(s);
      flush();
    }
  }

  /**
   * Sent from connect before any login, so it does not check connected.
   */
  private synchronized void sendSaltRequest() throws IOException {
    output.writeByte(65);
    flush();
  }

  private synchronized void sendLoginHash(String playerName, String passwordHash)
    throws IOException
  {
    screen.showMessage("waiting for reply", false);
    try {
      // The argument holds the plain password, but what goes out is SHA-256 hex of the salt
      // followed by hashPassword's result. The plain password itself is never written by this
      // method.
      passwordHash = digest(salt + hashPassword(playerName, passwordHash), "SHA-256");
      output.writeByte(53);
      output.writeUTF(playerName);
      output.writeUTF(passwordHash);
      flush();
    } catch (Exception exc) {
      throw new IOException(exc);
    }
  }

  public final synchronized void sendCharacterSelect(int characterType)
    throws IOException
  {
    if (connected) {
      output.writeByte(54);
      output.writeInt(characterType);
      flush();
    }
  }

  public final synchronized void sendStartGame() throws IOException {
    if (connected) {
      output.writeByte(55);
      flush();
    }
  }

  public final synchronized void sendAction(byte action) throws IOException {
    // Checks only that the stream exists, not connected, so actions can be sent before login
    // finishes.
    if (output != null) {
      output.writeByte(56);
      output.writeByte(action);
      flush();
    }
  }

  private synchronized void requestPublicKey(String name, String password, String email, int characterIndex, int clientVersion)
    throws IOException
  {
    screen.showMessage("getting public key", false);
    // Kept for sendRsaLogin, which runs once the server answers opcode 66 with its key.
    accountName = name;
    this.password = password;
    this.email = email;
    this.characterIndex = characterIndex;
    this.clientVersion = clientVersion;
    output.writeByte(66);
    flush();
  }

  public final synchronized void performAction(byte keys) throws IOException {
    Player player;
    // Runs only when the local player's entity is on screen. The changed flag is cleared after
    // sending so the same state is not flagged again.
    if ((connected) && ((player = (Player)screen.getEntity(mPlayerId)) != null)) {
      player.applyKeys(keys);
      sendPacket(player);
      player.setChanged(false);
    }
  }

  /**
   * Written without a flush; the bytes go out with the next send that calls flush.
   */
  public final synchronized void sendRemoveId(Integer id) throws IOException {
    if (connected) {
      output.writeByte(61);
      output.writeInt(id);
    }
  }

  public final synchronized void sendTargetId(Integer targetId) throws IOException {
    if (connected) {
      output.writeByte(59);
      output.writeInt(targetId);
    }
  }

  public final synchronized void sendEntity(ItemData item) throws IOException {
    if (connected) {
      output.writeByte(60);
      sendPacket(item);
    }
  }

  /**
   * The count is written with writeByte, so only its low 8 bits are sent; each item id follows as
   * an int. No flush is called.
   */
  public final synchronized void sendItems(Vector items, int itemId) throws IOException {
    if (connected) {
      output.writeByte(63);
      output.writeInt(itemId);
      output.writeByte(items.size());

      Enumeration enumeration = items.elements();
      while (enumeration.hasMoreElements()) {
        Item item = (Item)enumeration.nextElement();
        output.writeInt(item.getId());
      }
    }
  }

  /**
   * Opcode 64 is followed by the whole world as serialized by the screen.
   */
  public final void sendSave() throws IOException {
    if (connected) {
      output.writeByte(64);
      screen.writeWorld(output);
      screen.finishSave();
    }
  }

  @Override
  public final void readTimestamp() throws IOException {
    sendTimestamp(input.readBoolean(), input.readLong());
  }

  @Override
  public final void readText() throws IOException {
    Integer targetId = input.readInt();
    String message = input.readUTF();
    NamedPlayer sender;
    if ((sender = (NamedPlayer)screen.getEntity(targetId)) != null) {
      // The display time is the message length, but never less than 25, times 10: "hi" gives 250
      // and a 40-character text gives 400.
      int displayTime = message.length();
      if (displayTime < 25) {
        displayTime = 25;
      }
      sender.say(message, displayTime * 10);

      // Text sent by the local player is also echoed to the console.
      if (mPlayerId.equals(targetId))
        System.out.println(message);
    }
  }

  @Override
  public final void readEntityUpdate() throws IOException
  {
    Player player;
    // The flag chooses between a named player (type, id, name, two ints) and a plain entity.
    if (input.readBoolean()) {
      byte type = input.readByte();
      int id = input.readInt();

      // For a cached id the name and two ints are still read and thrown away, which keeps the
      // stream aligned for the next field.
      if (cachedPlayers.containsKey(id)) {
        System.out.println(1);
        player = (NamedPlayer)cachedPlayers.get(id);

        input.readUTF();
        input.readInt();
        input.readInt();
      } else {
        System.out.println("2 "+cachedPlayers);
        player = new NamedPlayer(type, id, input.readUTF(), input.readInt(), input.readInt(), game);
        cachedPlayers.put(id, player); }
      NamedPlayer playerData;
      // The first named update while not connected becomes the local player. An extra string is
      // skipped, its id and name are kept, its chat panel reports to this listener, and the game
      // starts.
      if (!connected) {
        ChatPanel chat = (ChatPanel)screen.getInputPanel();
        chat.setColor(-16711423);

        playerData = (NamedPlayer)player;
        input.readUTF();

        connected = true;
        mPlayerId = playerData.getId();
        mPlayerName = playerData.getName();
        playerData.setRemote(false);

        ChatPanel chatPanel = playerData.getChatPanel();
        chatPanel.setListener(this);
        chatPanel.setVisible(true);

        Game.addComponent(chatPanel);
        game.startGame();
        game.playSound("success.au");

        screen.addEntity(playerData);
      }
    } else {
      // A plain entity carries type and id, then x and y bytes, plus one byte and one string that
      // are read and ignored.
      player = new Player(input.readByte(), input.readInt(), 0, game);
      byte x = input.readByte();
      byte y = input.readByte();
      input.readByte();
      input.readUTF();
      player.setPosition(x, y);
      player.spawn();
    }

    screen.addEntity(player);

    // start moving in the direction the entity faces
    switch (player.direction) {
    // Directions 1 to 4 each give motion along one axis at the player's speed. With direction 3
    // and speed 2, dx becomes -2 and dy 0. Any other value leaves dx and dy as they were.
    case 1:
      player.dx = 0.0F;
      player.dy = -player.speed;
      break;
    case 2:
      player.dx = 0.0F;
      player.dy = player.speed;
      break;
    case 3:
      player.dx = -player.speed;
      player.dy = 0.0F;
      break;
    case 4:
      player.dx = player.speed;
      player.dy = 0.0F;
    }
  }

  @Override
  public final void readWorldRefresh()
    throws IOException
  {
    // The screen parses the full world state straight from the stream, then redraws.
    screen.readWorld(this.input);
    screen.refresh();
  }

  @Override
  public final void readEntityRemoved()
    throws IOException
  {
    Integer targetId;
    // A removal naming the local player is ignored, so that player stays on screen.
    if (!(targetId = input.readInt()).equals(mPlayerId))
      screen.removeEntity(targetId);
  }

  @Override
  public final void readEntityAction()
    throws IOException
  {
    // Here the id arrives as a 16-bit short, not as the int used by the other handlers.
    Integer targetId = (int) input.readShort();

    if (screen.hasEntity(targetId)) {
      Player sender;
      (sender = (Player)screen.getEntity(targetId)).read(input);
      sender.setChanged(false);
    } else {
      // An unknown entity's state is still read into a throwaway Entity so the following bytes
      // stay aligned.
      new Entity(0, 0).read(input); System.out.println("whups!");
    }
  }

  @Override
  public final void readErrorCode()
    throws IOException
  {
    byte code;
    // Codes 7, 11 and 12 carry extra fields that must be read. Any code not listed, such as 8,
    // only prints a warning.
    switch (code = input.readByte()) {
    case 1:
      screen.showMessage("wrong password");
      break;
    case 2:
      game.showRegistration();
      break;
    case 3:
      screen.showMessage("name occupied");
      break;
    case 4:
      screen.showMessage("allready logged in");
      break;
    case 5:
      screen.showMessage("server failure");
      break;
    case 6:
      screen.showMessage("too late", false, -16711936, 100);

      break;
    case 7:
      screen.showMessage("ping " + input.readShort(), false, -16711936, 50);
      break;
    case 9:
      screen.showMessage("save successful", false, -16711936, 50);
      break;
    case 10:
      screen.showMessage("no privilege", false, -65536, 50);
      break;
    case 11:
      String sender = input.readUTF();
      String text = input.readUTF();

      // Shown for 10 plus 10 per character of text, so "hey" stays for 40.
      screen.showMessage("whisper from " + sender + ": " + text, false, -65536, 10 + 10 * text.length());

      break;
    case 12:
      String error = input.readUTF();
      // Shown for 10 per character of the error text.
      screen.showMessage(error, false, -65536, 10 * error.length());
      break;
    default:
      System.out.println("WARNING: Received error " + code + ".");
    }
  }

  @Override
  public final void readItem() throws IOException {
    if (connected) {
      ItemData itemData;
      (itemData = new ItemData()).setType(input.readByte());
      itemData.read(input);

      screen.removeItem(itemData.getId());

      // Type 30 is counted as money: its amount is added to the inventory total, and then the
      // inventory view is updated.
      if (itemData.getType() == 30) {
        screen.getInventory().money += itemData.getAmount();
        screen.updateInventory();
      }
    }
  }

  @Override
  public final void readEntityAdd()
    throws IOException
  {
    if (connected) {
      ItemData itemData;
      (itemData = new ItemData()).setType(input.readByte());
      itemData.read(input);

      // Type, id, amount and state from the data become a screen Item at the received position.
      Item ent = new Item(itemData.getType(), itemData.getId(), itemData.getAmount(), itemData.getState(), game);
      ent.setPosition(itemData.getX(), itemData.getY());
      // Cleared so the freshly received item is not marked as changed.
      ent.setChanged(false);

      screen.addEntity(ent);
    }
  }

  @Override
  public final void readItemRemoved() throws IOException
  {
    // The removal id is read only when connected.
    if (connected)
      screen.removeItem(input.readInt());
  }

  @Override
  public final void readTextFlag()
  {
    if (connected)
      System.out.println("TEXT");
  }

  @Override
  public final void readStoryFlag()
  {
    if (connected)
      System.out.println("STORY");
  }

  @Override
  public final void readSalt()
    throws IOException
  {
    // Must arrive before sendLoginHash for the login hash to be valid.
    salt = input.readUTF();
    System.out.println(salt);
  }

  private static String hashPassword(String name, String password)
    throws UnsupportedEncodingException, NoSuchAlgorithmException
  {
    // only the first 12 characters count, with look-alike characters normalized
    String shortName = name.substring(0, Math.min(name.length(), 12));

    // The replaced characters are plain regex literals, and only lowercase 'x' and 'z' change. For
    // example, "zox10" becomes "2o8io".
    shortName = shortName.replaceAll("0", "o").replaceAll("1", "i").replaceAll("x", "8").replaceAll("z", "2");

    System.out.println(name + " " + shortName);

    // SHA-256 hex of the password followed by the normalized name, so the same password hashes
    // differently for each name.
    password = digest(password + shortName, "SHA-256");

    return password;
  }

  @Override
  public final void sendRsaLogin() throws IOException
  {
    screen.showMessage("registering and mailing", false);

    // The key comes as a 16-bit length and then that many X.509-encoded bytes.
    int keySize = input.readShort();
    byte[] publicKeyBytes = new byte[keySize];

    input.readFully(publicKeyBytes);
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
      publicKey = keyFactory.generatePublic(x509KeySpec);

      // The same name-bound hash used for login, encrypted with the server's RSA key, not salted.
      String passwordHash = hashPassword(accountName, password);

      Cipher cipher = Cipher.getInstance("RSA");
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      byte[] passwordBytes = cipher.doFinal(passwordHash.getBytes(StandardCharsets.UTF_8));

      // Registration sends opcode 57, the name, the cipher length and bytes, the e-mail, the
      // character index byte and the client version, then flushes.
      output.writeByte(57);
      output.writeUTF(accountName);
      output.writeShort(passwordBytes.length);
      output.write(passwordBytes, 0, passwordBytes.length);
      output.writeUTF(email);
      output.writeByte(characterIndex);
      output.writeInt(clientVersion);
      flush();
    } catch (Exception exc) {
      throw new IOException(exc);
    }
  }

  private static String digest(String text, String algorithm)
    throws UnsupportedEncodingException, NoSuchAlgorithmException
  {
    MessageDigest digest = MessageDigest.getInstance(algorithm);
    // Text is hashed as UTF-8 and returned as lowercase hex.
    byte[] textBytes = text.getBytes("UTF-8");
    digest.update(textBytes, 0, textBytes.length);
    byte[] digestBytes = digest.digest();
    return toHex(digestBytes);
  }

  private static String toHex(byte[] bytes) {
    StringBuilder hexString = new StringBuilder();

    for (int i = 0; i < bytes.length; i++) {
      // Each byte is masked to 0..255 and padded to two digits, so 0x0A becomes "0a" and a SHA-256
      // digest becomes 64 characters.
      String byteString = Integer.toHexString(0xFF & bytes[i]);
      if (byteString.length() < 2) {
        byteString = "0" + byteString;
      }
      hexString.append(byteString);
    }
    return hexString.toString();
  }

  @Override
  public final void onConnectionError(ConnectionException exc)
  {
    // Only a running game shows the message, stops and closes; the cause's stack trace is printed
    // in either case.
    if (game.isRunning()) {
      screen.showMessage("connection lost", -65536);
      game.stop();

      close();
    }

    exc.getCause().printStackTrace();
  }

  @Override
  public final void connect() throws ConnectionException {
    try {
      ConfigSection host = Config.instance.getSection("host");
      System.out.println(host);

      // Host name and port come from the "host" config section.
      Socket socket = new Socket(host.getString("name"), host.getInt("port"));
      open(socket);
      game.setConnected(true);

      // Asked for right after connecting, so the salt can arrive before the user submits a login.
      sendSaltRequest();
    }
    catch (IOException exc)
    {
      // On failure the game is marked disconnected, and the error is rethrown wrapped in a
      // ConnectionException.
      game.setConnected(false);
      throw new ConnectionException(exc);
    }
  }
}
