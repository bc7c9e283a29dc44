/*
 * Text field whose Enter action passes its text to a PacketListener and then clears itself.
 * setColor sets the text colour from ARGB, alpha included. Each setListener call adds one more
 * action listener rather than replacing the previous one.
 */
package cave.client.world;

import cave.client.PacketListener;

import java.awt.*;

public final class ChatPanel extends TextField {
  public final void setColor(int argb) {
    setForeground(new Color(argb, true));
  }

  public final void setListener(PacketListener listener) {
    addActionListener(e -> {
      listener.handleCommand(getText());
      setText("");
    });
  }
}
