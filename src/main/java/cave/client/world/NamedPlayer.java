/*
 * Player with a name label and a timed speech line drawn above its tile. The label is white for
 * remote players and green otherwise. say() stores a line and a count, and draw() uses up one
 * count per paint, so the line shows for that many paints, not ticks.
 */
package cave.client.world;

import cave.client.Game;

import java.awt.*;

public final class NamedPlayer extends Player {
  private final String name;
  private final ChatPanel chatPanel = new ChatPanel();
  private boolean remote = true;
  private String message;
  private int time;

  public NamedPlayer(byte type, int id, String name, int x, int y, Game game)
  {
    super(type, id, 0, game);
    this.name = name;
    setPosition(x, y);
  }

  public final String getName() {
    return name;
  }

  public final void setRemote(boolean remote) {
    this.remote = remote;
  }

  public final void say(String message, int time) {
    this.message = message;
    this.time = time;
  }

  public final ChatPanel getChatPanel() {
    return chatPanel;
  }

  @Override
  public final void draw(Graphics g, int tile) {
    super.draw(g, tile);
    g.setColor(remote ? Color.WHITE : Color.GREEN);
    g.drawString(name, (int) (x * tile), (int) (y * tile) - 2);
    // Post-decrement: a time of 3 shows the line on three paints, and time keeps falling below
    // zero afterwards.
    if (time-- > 0)
      g.drawString(message, (int) (x * tile), (int) (y * tile) - 14);
  }
}
