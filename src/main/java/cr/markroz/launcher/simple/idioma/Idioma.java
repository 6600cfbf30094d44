/*
 * Picks the launcher's UI strings for each instance, in Spanish when the device language is "es"
 * and in English for any other language.
 */
package cr.markroz.launcher.simple.idioma;

import java.util.Locale;

public class Idioma {
    /**
     * Read once when the class loads, so a later change of locale is not picked up until the
     * process restarts.
     */
    public static final String IDIOMA = Locale.getDefault().getLanguage();

    public final String mover_items;
    public final String cambiar_fondo;
    public final String modo_editor;
    public final String almacenamiento;
    public final String interna;

    public Idioma() {
        if (IDIOMA.toLowerCase().equals("es")) {
            mover_items = "Mover Items";
            cambiar_fondo = "Cambiar Wallpaper";
            modo_editor = "Modo Editor";
            almacenamiento = "Almacenamiento";
            interna = "Interna";
        } else
            {
            mover_items = "Move items";
            cambiar_fondo = "Change Wallpaper";
            modo_editor = "Editor Mode";
            almacenamiento = "Storage";
            interna = "Internal";

        }

    }
}
