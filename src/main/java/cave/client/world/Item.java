/*
 * Entity type for ground items. Only type and id are kept, so an Item draws like any other entity.
 */
package cave.client.world;

import cave.client.Game;
import cave.common.Entity;

public final class Item extends Entity {
  public Item(byte type, int id, int amount, int state, Game game)
  {
    super(type, id);
  }
}
