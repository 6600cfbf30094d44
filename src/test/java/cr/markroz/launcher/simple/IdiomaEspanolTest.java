/*
 * Checks that under the "es" resource qualifier the launcher shows Spanish text in the storage
 * panel, the home long-press popup and the editor banner, and that the dock buttons still start
 * the dialer and messaging apps. It uses Arranque.instalar to add the two apps before building the
 * activity, and it also checks that a size is written and read back in the same format.
 */
package cr.markroz.launcher.simple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cr.markroz.launcher.simple.herramientas.InfoAlmacenamiento;

/**
 * Idioma reads the device's language once per class loader, so this class runs in a JVM of its own
 * (Surefire's reuseForks is false).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class IdiomaEspanolTest {

    @Test
    public void dispositivoEnEspanolMuestraLosTextosYAccesosEnEspanol() {
        // The dialer is installed as a system app and messaging as a plain app.
        Arranque.instalar("Teléfono", "com.android.dialer", true);
        Arranque.instalar("Mensajes", "com.android.messaging", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Almacenamiento", ((TextView) activity.findViewById(R.id.alma)).getText().toString());
        assertEquals("Interna", ((TextView) activity.findViewById(R.id.text_in)).getText().toString());

        // A long press on the home area opens a popup, and Robolectric's latest popup window gives
        // access to its buttons.
        activity.findViewById(R.id.inicio).performLongClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Mover Items", ((Button) menu.findViewById(R.id.mover_items)).getText().toString());
        assertEquals("Cambiar Wallpaper", ((Button) menu.findViewById(R.id.cambioFondo)).getText().toString());
        // Pressing mover items turns editor mode on, which shows the editor banner.
        menu.findViewById(R.id.mover_items).performClick();
        assertEquals("Modo Editor", ((TextView) activity.findViewById(R.id.editor_text)).getText().toString());
        // Editor mode is ended first, because the dock buttons start nothing while it is on.
        activity.findViewById(R.id.terminar_editor).performClick();

        activity.findViewById(R.id.boton1).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.boton2).performClick();
        assertEquals("com.android.messaging", shadowOf(activity).getNextStartedActivity().getPackage());
        // Sizes are written with a decimal comma here and read back the same way.
        InfoAlmacenamiento info = new InfoAlmacenamiento(null);
        // 1536 KB expressed in bytes; the delta of 0 demands that the text read back gives exactly
        // 1536 KB.
        assertEquals(1536, info.tamanioEnKB(info.formatoTamanio(1536 * 1024L)), 0);
    }
}
