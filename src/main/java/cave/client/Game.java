/*
 * Swing window that joins the ClientScreen and a login form to a LoginClient. The login button
 * sends name, password, e-mail and character choice. main creates the single static instance,
 * shows it and connects; on failure it shows "no server" and the reason. Key and mouse handlers on
 * the screen turn input into client requests. An arrow press or release that changes the held set
 * sends the new bit set, and other keys send one request each. startGame hides the form and starts
 * a 40 ms timer that ticks the screen until stop() is called.
 */
package cave.client;

import cave.client.world.Item;
import cave.common.ConnectionException;
import cave.common.Entity;
import cave.common.item.ItemData;

import static java.awt.event.KeyEvent.*;

import java.awt.*;
import java.awt.event.*;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.*;
import javax.swing.*;

public final class Game extends JFrame {
  /**
   * Set by main. addComponent and the tests reach the window through it, so each call to main
   * replaces it.
   */
  public static Game instance;
  final ClientScreen screen = new ClientScreen();
  final LoginClient client = new LoginClient(this, screen);
  final TextField password = new TextField(10), email = new TextField(16);
  final Choice character = new Choice();
  final Button login = new Button("login");
  private final Panel form = new Panel();
  /**
   * javax.swing.Timer, so screen.tick runs on the event thread 25 times a second.
   */
  private final Timer loop = new Timer(40, e -> screen.tick());
  /**
   * Held arrows as bits, 1 up, 2 down, 4 left, 8 right, the same layout Player.applyKeys decodes.
   */
  private byte keys;
  private Integer target = 0;

  public Game()
  {
    super("cave");
    screen.getInputPanel().setColumns(10);
    password.setEchoChar('*');
    // Index 0 is the "character" entry itself, so the choices 1 to 3 are sent as indexes 1 to 3.
    for (String name : "character 1 2 3".split(" "))
      character.add(name);
    email.setVisible(false);
    character.setVisible(false);
    login.setEnabled(false);
    login.addActionListener(e -> {
      try {
        client.submitLogin(screen.getInputPanel().getText(), password.getText(), email.getText(), character.getSelectedIndex(), 1);
      } catch (IOException exc) {
        screen.showMessage(exc.toString());
      }
    });
    for (Component component : new Component[] {screen.getInputPanel(), password, email, character, login})
      form.add(component);
    add(screen, BorderLayout.CENTER);
    add(form, BorderLayout.SOUTH);
    screen.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        key(e.getKeyCode(), true);
      }

      @Override
      public void keyReleased(KeyEvent e) {
        key(e.getKeyCode(), false);
      }
    });
    screen.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        screen.requestFocus();
        // The click's pixel is divided by TILE and compared with each entity's truncated position,
        // so a click at (85, 20) hits tile (5, 1). Each entity on that tile is sent in turn, and
        // target ends up as the last one matched.
        for (Entity entity : screen.entities.values())
          if ((int) entity.x == e.getX() / ClientScreen.TILE && (int) entity.y == e.getY() / ClientScreen.TILE)
            try {
              client.sendTargetId(target = entity.getId());
            } catch (IOException exc) {
              exc.printStackTrace();
            }
      }
    });
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    pack();
  }

  private void key(int code, boolean pressed) {
    try {
      // A non-arrow key maps to 0, which leaves the bit set unchanged, so control falls to the
      // branches below.
      int arrow = code == VK_UP ? 1 : code == VK_DOWN ? 2 : code == VK_LEFT ? 4 : code == VK_RIGHT ? 8 : 0;
      byte next = (byte) (pressed ? keys | arrow : keys & ~arrow);
      // Only a real change of held arrows sends. A repeated press of an already held arrow gives
      // the same bits and matches no other branch.
      if (next != keys)
        client.performAction(keys = next);
      else if (pressed && code >= VK_1 && code <= VK_9)
        client.sendCharacterSelect(code - VK_0);
      else if (pressed)
        switch (code) {
        case VK_SPACE -> client.sendAction((byte) 1);
        case VK_DELETE -> client.sendRemoveId(target);
        case VK_D -> {
          // Needs this client's own player to be in the screen's map; a missing entry gives null
          // here.
          Entity player = screen.getEntity(client.getPlayerId());
          ItemData item = new ItemData();
          item.setPosition((int) player.x, (int) player.y);
          client.sendEntity(item);
        }
        case VK_I -> {
          // Copies the entity map into a Vector, drops everything that is not an Item, and sends
          // the rest with the current target.
          Vector<Entity> items = new Vector<>(screen.entities.values());
          items.removeIf(entity -> !(entity instanceof Item));
          client.sendItems(items, target);
        }
        case VK_G -> client.sendStartGame();
        case VK_S -> client.sendSave();
        }
    } catch (IOException exc) {
      exc.printStackTrace();
    }
  }

  public static void main(String[] args) {
    instance = new Game();
    instance.setVisible(true);
    try {
      instance.client.connect();
    } catch (ConnectionException exc) {
      // The cause is the IOException that ConnectionException wraps.
      instance.screen.showMessage("no server: " + exc.getCause().getMessage());
    }
  }

  public static void addComponent(Component component) {
    instance.add(component, BorderLayout.SOUTH);
    instance.validate();
  }

  public final void showRegistration() {
    email.setVisible(true);
    character.setVisible(true);
    validate();
  }

  public final void setConnected(boolean connected) {
    login.setEnabled(connected);
  }

  public final boolean isRunning() {
    return loop.isRunning();
  }

  public final void startGame() {
    form.setVisible(false);
    validate();
    screen.requestFocus();
    loop.start();
  }

  public final void stop() {
    loop.stop();
  }

  public final void playSound(String name) {
    try {
      Clip clip = AudioSystem.getClip();
      clip.open(AudioSystem.getAudioInputStream(Game.class.getResource("/" + name)));
      clip.start();
    } catch (Exception e) {
      System.out.println("no sound: " + e);
    }
  }

  public final void toggleRecording() {
    // The title depends on screen.recording when this is called: true gives plain "cave", false
    // the recording title.
    setTitle(screen.recording ? "cave" : "cave - recording frames");
  }
}
