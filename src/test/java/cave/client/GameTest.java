/*
 * End-to-end tests. Each test starts stubs/Server.java in its own JVM, so accounts and the ground
 * start fresh, and waits until its port accepts. The tests then drive one or more Game windows by
 * calling their widgets' listeners directly and poll with await. Standard output is captured in
 * out, so the tests can look for text the client prints. LoginClient's static cachedPlayers map is
 * cleared by reflection before each test.
 */
package cave.client;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import cave.client.world.*;
import cave.common.Entity;
import cave.common.config.Config;

import java.awt.event.*;
import java.io.*;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.*;

public class GameTest {
  Process server;
  ByteArrayOutputStream out = new ByteArrayOutputStream();

  @Before
  public void startServer() throws Exception {
    // Only this JVM's prints land in out; the server's inherited output goes to the real console.
    System.setOut(new PrintStream(out, true));
    ((Map) field(null, "cachedPlayers")).clear();
    // Runs the server source file directly, with the compiled classes on its classpath so it can
    // read the same host configuration.
    server = new ProcessBuilder("java", "-cp", "target/classes", "stubs/Server.java").inheritIO().start();
    // A refused connection throws, which await counts as not done yet.
    await(() -> new Socket("localhost", Config.instance.getSection("host").getInt("port")).isConnected());
  }

  @After
  public void stopServer() throws Exception {
    server.destroy();
    // Waits for the process to end so the next test's server can bind the same port.
    server.waitFor();
  }

  static Object field(Object client, String name) throws Exception {
    Field field = LoginClient.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(client);
  }

  // a check that throws is not done yet
  static void await(Callable<Boolean> done) throws Exception {
    // 100 tries 100 ms apart give about 10 seconds before fail().
    for (int i = 0; i < 100; i++) {
      try {
        if (done.call())
          return;
      } catch (Exception e) {
      }
      Thread.sleep(100);
    }
    fail();
  }

  static Game game() {
    // Each call makes and connects a new window and replaces Game.instance, which is then
    // returned.
    Game.main(null);
    return Game.instance;
  }

  static void login(Game game, String name, String password, String message) throws Exception {
    game.screen.getInputPanel().setText(name);
    game.password.setText(password);
    // Calls the login listener directly, so it runs even while the button is disabled; the event
    // argument is not used.
    game.login.getActionListeners()[0].actionPerformed(null);
    // An empty expected message matches at once, because any string starts with "".
    await(() -> game.screen.message.startsWith(message));
  }

  static Game player(String name) throws Exception {
    Game game = game();
    // E-mail and character are filled in before the only login click, and completion is judged by
    // the player's own entity appearing.
    game.email.setText("a@b.cd");
    game.character.select(1);
    login(game, name, "pw", "");
    await(() -> self(game) != null);
    return game;
  }

  static Entity self(Game game) {
    return game.screen.getEntity(game.client.getPlayerId());
  }

  static void key(Game game, int code) {
    // Sends only a press, never a release, so an arrow stays held. Only the key code matters to
    // Game.key.
    game.screen.getKeyListeners()[0].keyPressed(new KeyEvent(game.screen, 0, 0, 0, code, ' '));
  }

  static void say(Game game, String line) {
    // Assumes this client's own entity is a NamedPlayer; otherwise the cast throws.
    ChatPanel chat = ((NamedPlayer) self(game)).getChatPanel();
    chat.setText(line);
    chat.getActionListeners()[0].actionPerformed(null);
  }

  static void awaitEntities(Game game, int count) throws Exception {
    await(() -> game.screen.entities.size() == count);
  }

  @Test
  public void refusesLoginsAndRegistrationsThenLogsIn() throws Exception {
    // ann stays logged in, so later logging in as "ann" reports "name occupied" until ann's
    // connection is closed.
    Game ann = player("ann"), game = game();
    login(game, "", "pw", "enter name");
    login(game, "ann", "no", "wrong password");
    // An unknown name opens the registration fields, which the next line waits for.
    login(game, "bob", "pw", "");
    await(game.email::isVisible);
    game.email.setText("b@c");
    login(game, "bob", "pw", "wrong e-mail address");
    game.email.setText("b@c.de");
    login(game, "bob", "pw", "select character");
    game.character.select(2);
    login(game, "ann", "pw", "name occupied");
    ann.client.close();
    game.email.setText("");
    login(game, "ann", "pw", "ping ");
    assertEquals(-16711423, game.screen.getInputPanel().getForeground().getRGB());
  }

  @Test
  public void chatsAndWhispers() throws Exception {
    Game ann = player("ann"), bob = player("bob");
    say(ann, "hello");
    await(() -> out.toString().contains("\nhello\n"));
    say(ann, "/w bob hi");
    await(() -> bob.screen.message.equals("whisper from ann: hi"));
  }

  @Test
  public void othersAndMonstersMoveAndLeave() throws Exception {
    Game ann = player("ann");
    ((Map) field(null, "cachedPlayers")).clear(); // or bob sees ann's own player
    Game bob = player("bob");
    int id = self(ann).getId();
    key(ann, VK_RIGHT);
    await(() -> self(ann).dx > 0 && bob.screen.getEntity(id).dx > 0);
    // Every entity's facing must agree with its velocity's sign, with 0 for one that has never
    // moved.
    for (Entity entity : bob.screen.entities.values())
      assertEquals(entity.direction, entity.dy < 0 ? 1 : entity.dy > 0 ? 2 : entity.dx < 0 ? 3 : entity.dx > 0 ? 4 : 0);
    ann.client.close();
    await(() -> !bob.screen.hasEntity(id));
  }

  @Test
  public void picksUpCoinsAndActsOnTheWorld() throws Exception {
    Game game = player("ann");
    // On entry the server sends the player, four monsters and one coin, which makes six.
    awaitEntities(game, 6);
    key(game, VK_SPACE);
    awaitEntities(game, 5);
    // The coin the server makes on entry carries an amount of 10.
    assertEquals(10, game.screen.getInventory().money);
    key(game, VK_D);
    awaitEntities(game, 6);
    Entity self = self(game);
    // The truncation happens before multiplying by 16, so the click lands on the top-left pixel of
    // the player's tile.
    game.screen.getMouseListeners()[0].mousePressed(new MouseEvent(game.screen, 0, 0, 0, (int) self.x * 16, (int) self.y * 16, 1, false));
    awaitEntities(game, 5);
    key(game, VK_D);
    awaitEntities(game, 6);
    key(game, VK_I);
    awaitEntities(game, 5);
    // Selects character 1, then starts the game and expects the printed text and story lines in
    // that order.
    key(game, VK_1);
    key(game, VK_G);
    await(() -> out.toString().contains("TEXT\nSTORY\n"));
  }

  @Test
  public void savesTheWorldWithPrivilegeOnly() throws Exception {
    Game ann = player("ann"), bob = player("bob");
    key(ann, VK_S);
    key(bob, VK_S);
    // The first account registered on a fresh server is the one allowed to save, so ann succeeds
    // and bob is refused.
    await(() -> ann.screen.message.equals("save successful") && bob.screen.message.equals("no privilege"));
  }

  @Test
  public void recordsFrames() throws Exception {
    Game game = player("ann");
    // Deleting the file first means its later appearance proves a new write.
    File frame = new File("recording/frame2.png");
    frame.delete();
    say(game, "/rec");
    await(() -> game.screen.recordedFrames.size() > 2);
    // Pixel (639, 479) lies in tile column 39, row 29, index 1199, which is tile value 0 in the
    // world sent on entry and so dark grey.
    assertEquals(java.awt.Color.DARK_GRAY.getRGB(), game.screen.recordedFrames.get(0).getRGB(639, 479));
    say(game, "lol");
    await(frame::exists);
  }

  @Test
  public void losesTheConnectionThenFindsNoServer() throws Exception {
    Game game = player("ann");
    server.destroy();
    // Killing the server should both show the message and stop the tick timer.
    await(() -> game.screen.message.equals("connection lost") && !game.isRunning());
    Game.main(null);
    assertTrue(Game.instance.screen.message.startsWith("no server"));
    // A failed connect leaves the login button disabled.
    assertFalse(Game.instance.login.isEnabled());
  }
}
