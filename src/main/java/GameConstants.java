// Sparkles of the achievement popup: sideways speed and rise speed in px/s, gravity in px/s per s
interface GameConstants {
    int SPARKLE_SPEED = 70;
    int SPARKLE_RISE = 350;
    int SPARKLE_GRAVITY = 400;
}
