import javax.microedition.lcdui.Image;

// A sprite's frame regions, its group and name, and its loaded image
final class SpriteEntry {
    /**
     * Stays null until ResourceLoader loads the sprite, and is cleared again when its use count
     * drops to zero.
     */
    Image image;
    Rect[] frames;
    String name;
    String group;

    private SpriteEntry() {
    }

    SpriteEntry(Rect[] frames, String group, String name) {
        this.group = group;
        this.name = name;
        this.frames = frames;
    }
}
