/*
 * Canvas that holds the client's view of the world: an id-keyed entity map, a byte grid of tiles,
 * a status message with a tick countdown, and optional frame capture. tick() moves every entity,
 * counts the message down and repaints. paint() draws each frame into a fresh 640x480 image in a
 * fixed order: tiles, then entities, then money and message. It then copies that image to the
 * screen and, while recording is on, appends it to recordedFrames. readWorld and writeWorld use
 * the same layout, so a grid written by one can be read back by the other.
 */
package cave.client;

import cave.client.world.ChatPanel;
import cave.client.world.Inventory;
import cave.client.world.Item;
import cave.common.Entity;
import cave.common.PacketOutputStream;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientScreen extends Canvas {
  /**
   * At 16 pixels per tile, the 640x480 canvas holds 40x30 tiles.
   */
  static final int TILE = 16;
  /**
   * A concurrent map, so tick and paint can iterate it without ConcurrentModificationException
   * even if entries are added or removed at the same time.
   */
  final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
  private final Inventory inventory = new Inventory();
  private final ChatPanel inputPanel = new ChatPanel();
  private byte width, height;
  private byte[] tiles = new byte[0];
  String message = "";
  private Color messageColor;
  private int messageTime;
  public boolean recording;
  public Vector<BufferedImage> recordedFrames;

  public ClientScreen()
  {
    setSize(640, 480);
  }

  public final void showMessage(String text) {
    showMessage(text, true);
  }

  public final void showMessage(String text, boolean alert) {
    showMessage(text, alert, -1, 100);
  }

  public final void showMessage(String text, int argb) {
    showMessage(text, false, argb, 100);
  }

  /**
   * argb is read with its alpha byte, so -1 gives opaque white. time counts ticks: at Game's 40 ms
   * timer, 100 ticks last about 4 seconds. A time of 0 or less is never counted down, so that
   * message stays until it is replaced.
   */
  public final void showMessage(String text, boolean alert, int argb, int time) {
    if (alert)
      Toolkit.getDefaultToolkit().beep();
    message = text;
    messageColor = new Color(argb, true);
    messageTime = time;
    repaint();
  }

  public final void addEntity(Entity entity) {
    entities.put(entity.getId(), entity);
  }

  public final Entity getEntity(Integer id) {
    return entities.get(id);
  }

  public final boolean hasEntity(Integer id) {
    return entities.containsKey(id);
  }

  public final void removeEntity(Integer id) {
    entities.remove(id);
  }

  public final void removeItem(Integer id) {
    if (getEntity(id) instanceof Item)
      removeEntity(id);
  }

  // width, height, then a byte a tile
  public final void readWorld(DataInputStream input) throws IOException {
    // width is read before height, matching writeWorld. The array holds width*height bytes, e.g.
    // 40 and 30 give 1200. The values are signed bytes, so sizes above 127 cannot be read.
    tiles = new byte[(width = input.readByte()) * (height = input.readByte())];
    input.readFully(tiles);
  }

  public final void writeWorld(PacketOutputStream output) throws IOException {
    output.writeByte(width);
    output.writeByte(height);
    output.write(tiles);
  }

  public final void refresh() {
    repaint();
  }

  public final void finishSave() {
    showMessage("world sent", false);
  }

  public final Inventory getInventory() {
    return inventory;
  }

  public final void updateInventory() {
    repaint();
  }

  public final ChatPanel getInputPanel() {
    return inputPanel;
  }

  public final void startRecording() {
    recordedFrames = new Vector<>();
    recording = true;
  }

  final void tick() {
    for (Entity entity : entities.values())
      entity.tick();
    // The decrement only happens while the count is positive, so a count of 100 clears the message
    // on the 100th tick.
    if (messageTime > 0 && --messageTime == 0)
      message = "";
    repaint();
  }

  /**
   * Skips AWT's default clear before paint; paint covers the whole area with its own image anyway.
   */
  @Override
  public final void update(Graphics g) {
    paint(g);
  }

  @Override
  public final void paint(Graphics g) {
    // A new image on every paint, so each recorded frame is a separate object that later paints do
    // not overwrite.
    BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    Graphics f = frame.getGraphics();
    for (int i = 0; i < tiles.length; i++) {
      f.setColor(tiles[i] == 0 ? Color.DARK_GRAY : Color.GRAY);
      // Row-major layout: with width 40, tile 45 is at column 5, row 1, which is pixel (80, 16).
      f.fillRect(i % width * TILE, i / width * TILE, TILE, TILE);
    }
    for (Entity entity : entities.values())
      entity.draw(f, TILE);
    f.setColor(Color.YELLOW);
    f.drawString("money " + inventory.money, 8, 14);
    f.setColor(messageColor);
    f.drawString(message, 8, 470);
    g.drawImage(frame, 0, 0, null);
    // recordedFrames must be set (startRecording does this) whenever recording is true.
    if (recording)
      recordedFrames.add(frame);
  }
}
