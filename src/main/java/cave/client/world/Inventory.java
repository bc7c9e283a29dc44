/*
 * Holds the player's money, which ClientScreen draws on every frame.
 */
package cave.client.world;

public final class Inventory {
  public int money;
}
