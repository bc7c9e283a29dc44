/*
 * Base for drawable movers. Position and velocity are in tile units, and tick adds the velocity
 * once. read() takes x, y, dx, dy and direction in the order Player.writePayload writes them.
 * draw() fills one tile at the scaled position, with a hue derived from the type.
 */
package cave.common;

import java.awt.*;
import java.io.*;

public class Entity {
  /**
   * At 0.1 tiles per tick and Game's 25 ticks a second, a moving entity covers 2.5 tiles a second.
   */
  public float x, y, dx, dy, speed = 0.1F;
  public byte direction;
  private final int type;
  private final int id;
  private boolean changed;

  public Entity(int type, int id)
  {
    this.type = type;
    this.id = id;
  }

  public final int getId() {
    return id;
  }

  public final void setPosition(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public final void setChanged(boolean changed) {
    this.changed = changed;
  }

  public final void read(DataInputStream input) throws IOException {
    setPosition(input.readFloat(), input.readFloat());
    dx = input.readFloat();
    dy = input.readFloat();
    direction = input.readByte();
  }

  public final void tick() {
    x += dx;
    y += dy;
  }

  public void draw(Graphics g, int tile) {
    // getHSBColor uses only the fractional part of the hue, so type 3 (1.11) gets hue 0.11.
    g.setColor(Color.getHSBColor(type * 0.37F, 1, 1));
    g.fillRect((int) (x * tile), (int) (y * tile), tile, tile);
  }
}
