/**
 * Stores a message and box type, and draws the message on a black screen 20 pixels above the
 * vertical centre, setting the status line only for type 1 boxes.
 */
public final class MessageBox {
  private byte type;
  private String message = "";
  private GameCanvas owner;

  public final void open(GameCanvas gc, String text, String text2, byte boxType, byte option) {
    message = text;
    type = boxType;
    owner = gc;
    Renderer.layoutMessage(text2, (byte)1);
  }

  public final void draw() {
    Renderer.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 0x0);
    int textLen = 0;

    int textY = GameCanvas.halfViewHeight - 20;
    if (type == 1) {
      GameCanvas.setStatusLine(Strings.get(0x97), "", Strings.get(0x98));
    }
    Renderer.drawLabel(message, 0, textY);
  }
}
