package cr.markroz.launcher.simple.herramientas;

/**
 * A pair of pixel values: a size (width, height) or a point.
 */
public class Posicion {
    public int x;
    public int y;

    public Posicion(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
