// A rectangle: a sprite frame's region in its image, a clip or a screen area
final class Rect {
    int x;
    int y;
    int width;
    int height;

    Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    Rect(Rect other) {
        this(other.x, other.y, other.width, other.height);
    }

    int right() {
        return x + width;
    }

    int bottom() {
        return y + height;
    }
}
