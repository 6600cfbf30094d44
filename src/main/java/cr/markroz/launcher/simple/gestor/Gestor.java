/*
 * Ties the launcher's parts to one host Activity. It measures the screen once and builds the
 * language strings, then creates the home screen (Inicio) and the menu, handing each a reference
 * to itself so they can reach one another through its getters. It also holds the item-moving mode
 * flag, forwards start and stop to the menu, and launches the system uninstall dialog.
 */
package cr.markroz.launcher.simple.gestor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import cr.markroz.launcher.simple.herramientas.Posicion;
import cr.markroz.launcher.simple.idioma.Idioma;
import cr.markroz.launcher.simple.inicio.Inicio;
import cr.markroz.launcher.simple.menu.Menu;

public class Gestor {

    private Posicion tamanio;
    private boolean moverItems = false;

    /**
     * Request code sent with the uninstall intent, so the Activity's onActivityResult can tell
     * that result apart from others.
     */
    public int UNINSTALL_REQUEST_CODE = 1;

    private Menu menu;
    private Inicio inicio;
    private Activity activity;
    private Idioma idioma;

    /**
     * Order matters here: tamanio and idioma are set before Inicio and Menu are built with this
     * Gestor, while menu is still null when Inicio's constructor runs.
     */
    public Gestor(Activity activity) {
        this.activity = activity;
        setTamanio();
        idioma = new Idioma();
        inicio = new Inicio(activity, this);
        menu = new Menu(activity, this);
    }

    public boolean isMoverItems() {
        return moverItems;
    }

    public void setMoverItems(boolean moverItems) {
        this.moverItems = moverItems;
        // Keeps the editor window in step with the flag, shown when true and hidden when false.
        inicio.mostrarOcultarVentanaEditor(moverItems);
    }

    public void desinstalarApps(CharSequence packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        // Asks the uninstaller to return a result, which reaches the Activity under
        // UNINSTALL_REQUEST_CODE.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, UNINSTALL_REQUEST_CODE);
    }

    // Determines the real screen size, including system decorations, where the API allows it
    private void setTamanio() {
        WindowManager windowManager = (WindowManager) activity
                .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = null;
        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
        }


        DisplayMetrics outMetrics = new DisplayMetrics();
        if (display != null) {
            display.getMetrics(outMetrics);
        }

        // Starting values come from getMetrics; both stay 0 if no display was found.
        int w = outMetrics.widthPixels;
        int h = outMetrics.heightPixels;


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Any reflection failure, including a null display, is swallowed, so the values
                // read earlier stand.
                w = (int) Display.class.getMethod("getRawWidth").invoke(display);
                h = (int) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Point realSize = new Point();
                // On API 19 and up the real size, system bars included, overrides every value read
                // above.
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                w = realSize.x;
                h = realSize.y;
            } catch (Exception ignored) {
            }
        }

        tamanio = new Posicion(w, h);
    }

    /**
     * Only the menu is stopped and started here; Inicio is left as it is.
     */
    public void parar() {
        menu.parar();
    }

    public void inicar() {
        menu.iniciar();
    }

    public Menu getMenu() {
        return menu;
    }

    public Inicio getInicio() {
        return inicio;
    }

    public Idioma getIdioma() {
        return idioma;
    }

    public Activity getActivity() {
        return activity;
    }

    public Posicion getTamanio() {
        return tamanio;
    }

}
