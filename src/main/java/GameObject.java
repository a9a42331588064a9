/*
 * Base type for level objects, holding world and screen positions, a spawn id and a state/frame
 * animation pair. Subclasses override the empty per-tick hooks they need. Static helpers load a
 * numbered object's images and frame layout from its resource folder.
 */
import javax.microedition.lcdui.Image;

public class GameObject {
    public int posX;
    public int posY;
    /**
     * Stays -65535 until syncToCamera first runs.
     */
    public int screenX = -65535;
    public int screenY = -65535;
    public int spawnId;
    public static ResourceLoader loader;
    public int state = 0;
    public int frame;

    public void update() {
    }

    public void checkPlatform() {
    }

    public void draw() {
    }

    public void drawAnimated() {
    }

    public void paintTop() {
    }

    public static final void loadSprite(SpriteSheet sheet, Image[] images, int objectId, int imageCount) {
        loadSpriteNamed(sheet, images, objectId, imageCount, "sprite");
    }

    public static final void loadSpriteNamed(SpriteSheet sheet, Image[] images, int objectId, int imageCount, String sheetName) {
        try {
            // For objectId 18 this reads "/img/obj/18/18"; keepData is set before any getImage
            // call.
            loader = new ResourceLoader(new StringBuffer().append("/img/obj/").append(objectId).append("/").append(objectId).toString());
            loader.keepData = true;

            for(int index = 0; index < imageCount; ++index) {
                images[index] = loader.getImage(index);
            }

            sheet.load(new StringBuffer().append("/img/obj/").append(objectId).append("/").append(sheetName).toString());
            // The loader is dropped after use; if any step throws, the exception is only printed
            // and the remaining image slots stay unfilled.
            loader = null;
            System.gc();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public final void syncToCamera() {
        this.screenX = this.posX - RunnerController.scrollX;
        this.screenY = this.posY - RunnerController.scrollY;
    }

    public final void setState(int newState) {
        // Setting the same state again keeps the current frame, so a running animation is not
        // restarted.
        if(this.state == newState) {
        } else {
            this.state = newState;
            this.frame = 0;
        }
    }
}
