/*
 * Runnable that writes the frames ClientScreen collected to recording/frame0.png, frame1.png and
 * so on, in capture order, then reports the count on screen. It takes the screen's frame list and
 * sets the field to null before writing, so the files hold only the frames captured up to that
 * point. An IOException stops the writing and is printed.
 */
package cave.client;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Vector;

import javax.imageio.ImageIO;

public final class Recorder implements Runnable {
  private final ClientScreen screen;

  public Recorder(LoginClient client, ClientScreen screen)
  {
    this.screen = screen;
  }

  @Override
  public final void run() {
    Vector<BufferedImage> frames = screen.recordedFrames;
    screen.recordedFrames = null;
    try {
      new File("recording").mkdirs();
      for (int i = 0; i < frames.size(); i++)
        ImageIO.write(frames.get(i), "png", new File("recording", "frame" + i + ".png"));
      screen.showMessage(frames.size() + " frames written", false);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
