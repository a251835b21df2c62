/**
 * GameScreen creates one of these and never uses it, so the class holds nothing.
 */
public class MenuSprite {

    public MenuSprite() {
    }
}
