/*
 * Tests the launcher end to end through MainActivity under Robolectric: home page, clock, dock
 * buttons, home and app popups, editor mode, drawer, storage panel, pages and the size helpers.
 * Before each test arrancar installs three fake apps (Phone as a system app, Messages, Calculator)
 * and builds the activity through its full lifecycle; parar destroys it afterwards, and reiniciar
 * chains both to check what a new activity reads back from shared preferences. Helpers read views
 * and texts, fetch the next started intent or the latest popup, send raw touch events and draw
 * frames so the drawer's slides finish. Since lanzado consumes intents, each check sees the next
 * intent not yet read.
 */
package cr.markroz.launcher.simple;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import cr.markroz.launcher.simple.herramientas.InfoAlmacenamiento;
import cr.markroz.launcher.simple.inicio.Inicio;
import cr.markroz.launcher.simple.vistas.Vista;

/**
 * Native graphics mode gives Bitmap and Canvas real drawing, which dibujar needs to draw frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Kept so parar and reiniciar can drive the lifecycle; activity is reassigned by arrancar and
     * by the recreate in the dock test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void arrancar() {
        // The drawer slides in layout animations, whose listeners run only while frames are drawn.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        // Installed before the activity is built so the drawer's first load lists them; Phone as a
        // system app is what hides its uninstall button later.
        Arranque.instalar("Phone", "com.android.dialer", true);
        Arranque.instalar("Messages", "com.android.messaging", false);
        Arranque.instalar("Calculator", "com.android.calculator2", false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void parar() {
        // Destroying the activity is what the clock test relies on to stop its timer thread.
        controller.pause().stop().destroy();
    }

    /**
     * The new activity reads the preferences written by the old one; the apps are installed again,
     * and instalar only updates packages that already exist.
     */
    private void reiniciar() {
        parar();
        arrancar();
    }

    private View vista(int id) {
        return activity.findViewById(id);
    }

    private String texto(int id) {
        return ((TextView) vista(id)).getText().toString();
    }

    private Intent lanzado() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private PopupWindow ultimoPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void pulsar(PopupWindow popup, int boton) {
        popup.getContentView().findViewById(boton).performClick();
    }

    private void tocar(View view, int accion, int x, int y) {
        // Down and event times of 0 and no meta state; x and y are relative to the view that
        // receives the event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, x, y, 0));
    }

    /**
     * Reads the drawer's labels in adapter order through each item's toString.
     */
    private List<String> etiquetas() {
        ListAdapter adapter = ((GridView) vista(R.id.grd_allApps)).getAdapter();
        List<String> etiquetas = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            etiquetas.add(adapter.getItem(i).toString());
        }
        return etiquetas;
    }

    /** Draws frames while the clock advances, so the slides and their listeners run. */
    private void dibujar() {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so the whole window is drawn each frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 1500 ms in 16 ms steps is about 94 frames: each step advances the main looper's clock
        // and then draws.
        for (int t = 0; t < 1500; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    private void abrirMenu() {
        vista(R.id.abrir_menu).performClick();
        dibujar();
        assertEquals(View.VISIBLE, vista(R.id.menu).getVisibility());
    }

    @Test
    public void inicioMuestraPaginaPrincipalConRelojYDock() {
        ViewPager pestanias = (ViewPager) vista(R.id.pestanias);
        Vista principal = activity.gestor.getInicio().getVistaActual();
        // A fresh home screen holds a single page.
        assertEquals(1, pestanias.getAdapter().getCount());
        assertSame(pestanias, principal.getParent());
        assertNotNull(principal.findViewById(R.id.tiempo));
        assertTrue(vista(R.id.boton1).isShown());
        assertTrue(vista(R.id.boton2).isShown());
        assertTrue(vista(R.id.abrir_menu).isShown());
        assertEquals(View.GONE, vista(R.id.ventana_editor).getVisibility());
        assertEquals(View.GONE, vista(R.id.menu).getVisibility());
    }

    @Test
    public void relojMuestraLaHoraAbreAlarmasYGuardaSuPosicionEnModoEditor() throws Exception {
        // "hh:mm a" matches tiempo and tiempo2 joined by one space; either the time before or
        // after the wait is accepted, so crossing a minute does not fail the test.
        SimpleDateFormat hora = new SimpleDateFormat("hh:mm a");
        String antes = hora.format(new Date());
        Arranque.esperar(200);
        String mostrada = texto(R.id.tiempo) + " " + texto(R.id.tiempo2);
        assertTrue(mostrada, mostrada.equals(antes) || mostrada.equals(hora.format(new Date())));
        assertEquals(new SimpleDateFormat("EEE, d MMM, y").format(new Date()), texto(R.id.tiempo3));
        // The clock uses a typeface other than the default one.
        assertNotEquals(Typeface.DEFAULT, ((TextView) vista(R.id.tiempo)).getTypeface());

        Vista reloj = (Vista) vista(R.id.tiempo).getParent();
        // Outside editor mode, touching the clock starts the alarms screen.
        tocar(reloj, MotionEvent.ACTION_DOWN, 30, 30);
        assertEquals("android.intent.action.SHOW_ALARMS", lanzado().getAction());

        // In editor mode, a drag starts nothing and moves the clock instead, writing its new
        // margins to the relog_markroz preferences.
        activity.gestor.setMoverItems(true);
        tocar(reloj, MotionEvent.ACTION_DOWN, 100, 100);
        tocar(reloj, MotionEvent.ACTION_MOVE, 120, 160);
        assertNull(lanzado());
        assertEquals(40, activity.getSharedPreferences("relog_markroz", 0).getInt("x", 0));
        assertEquals(70, activity.getSharedPreferences("relog_markroz", 0).getInt("y", 0));

        // After a restart the saved values come back as the clock's margins.
        reiniciar();
        RelativeLayout.LayoutParams posicion = (RelativeLayout.LayoutParams) ((View) vista(R.id.tiempo).getParent()).getLayoutParams();
        assertEquals(40, posicion.leftMargin);
        assertEquals(70, posicion.topMargin);

        // The clock of a destroyed activity stops its timer thread.
        long relojes = relojesVivos();
        // Counts live threads named with the "Timer-" prefix that java.util.Timer gives by
        // default; the count after another restart must match the one before it.
        reiniciar();
        Arranque.esperar(200);
        assertEquals(relojes, relojesVivos());
    }

    private long relojesVivos() {
        return Thread.getAllStackTraces().keySet().stream().filter(hilo -> hilo.getName().startsWith("Timer-")).count();
    }

    @Test
    public void botonesDelDockLanzanSusAppsYElPaqueteGuardadoManda() {
        vista(R.id.boton1).performClick();
        assertEquals(Intent.ACTION_DIAL, lanzado().getAction());
        vista(R.id.boton2).performClick();
        assertEquals("com.android.messaging", lanzado().getPackage());

        // commit() writes at once, so the preference is on disk before the restart reads it.
        activity.getSharedPreferences("inicio", 0).edit().putString("boton1", "com.android.calculator2").commit();
        reiniciar();
        vista(R.id.boton1).performClick();
        assertEquals("com.android.calculator2", lanzado().getPackage());

        // Once the stored package is deleted, the button starts nothing.
        shadowOf(activity.getPackageManager()).deletePackage("com.android.calculator2");
        vista(R.id.boton1).performClick();
        assertNull(lanzado());
    }

    @Test
    public void pulsacionLargaEnUnBotonEligeSuApp() {
        // A long press on a dock button adds the lista_app list of apps, and idle() runs what the
        // press posted to the main looper.
        vista(R.id.boton2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lista = (ListView) vista(R.id.lista_app);
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("Calculator", lista.getAdapter().getItem(0).toString());

        // Position 0 with no view and id 0 picks Calculator, which closes the list and stores its
        // package under boton2.
        lista.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(vista(R.id.lista_app));
        assertEquals("com.android.calculator2", activity.getSharedPreferences("inicio", 0).getString("boton2", null));
        vista(R.id.boton2).performClick();
        assertEquals("com.android.calculator2", lanzado().getPackage());

        shadowOf(activity.getPackageManager()).deletePackage("com.android.calculator2");
        vista(R.id.boton2).performClick();
        assertNull(lanzado());

        // Turning the device with the list open rebuilds the home screen without it.
        vista(R.id.boton1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys the activity and builds a new one, so the field must point to the
        // new activity.
        activity = controller.recreate().get();
        assertNull(vista(R.id.lista_app));
    }

    @Test
    public void menuDeInicioCierraCambiaFondoYActivaElEditor() {
        vista(R.id.inicio).performLongClick();
        PopupWindow popup = ultimoPopup();
        assertTrue(popup.isShowing());
        pulsar(popup, R.id.cerrar);
        assertFalse(popup.isShowing());

        vista(R.id.inicio).performLongClick();
        pulsar(ultimoPopup(), R.id.cambioFondo);
        Intent elegir = lanzado();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        // The chooser wraps the SET_WALLPAPER intent in its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_SET_WALLPAPER, elegir.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        vista(R.id.inicio).performLongClick();
        pulsar(ultimoPopup(), R.id.mover_items);
        assertTrue(activity.gestor.isMoverItems());
        assertEquals(View.VISIBLE, vista(R.id.ventana_editor).getVisibility());
    }

    @Test
    public void modoEditorBloqueaElMenuYLosAccesosHastaTerminar() {
        activity.gestor.setMoverItems(true);
        assertEquals(View.VISIBLE, vista(R.id.ventana_editor).getVisibility());
        assertEquals("Editor Mode", texto(R.id.editor_text));
        vista(R.id.boton1).performClick();
        vista(R.id.boton2).performClick();
        // In editor mode neither dock button starts anything, and the drawer stays closed.
        assertNull(lanzado());
        vista(R.id.abrir_menu).performClick();
        dibujar();
        assertEquals(View.GONE, vista(R.id.menu).getVisibility());

        vista(R.id.terminar_editor).performClick();
        assertFalse(activity.gestor.isMoverItems());
        assertEquals(View.GONE, vista(R.id.ventana_editor).getVisibility());
        abrirMenu();
        activity.gestor.setMoverItems(true);
        // With editor mode on and the drawer open, Back leaves the drawer visible.
        activity.onBackPressed();
        dibujar();
        assertEquals(View.VISIBLE, vista(R.id.menu).getVisibility());
    }

    @Test
    public void menuAbreCierraYSeRecargaAlCerrarYAlVolver() {
        abrirMenu();
        // Opening the drawer hides the home area.
        assertEquals(View.GONE, vista(R.id.inicio).getVisibility());
        assertEquals(Arrays.asList("Calculator", "Messages", "Phone"), etiquetas());

        // An app installed while the drawer is open is listed once Back closes the drawer.
        Arranque.instalar("Notes", "com.example.notes", false);
        activity.onBackPressed();
        dibujar();
        assertEquals(View.GONE, vista(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, vista(R.id.inicio).getVisibility());
        assertEquals(Arrays.asList("Calculator", "Messages", "Notes", "Phone"), etiquetas());

        Arranque.instalar("Browser", "com.example.browser", false);
        // Pausing and resuming also reloads the drawer.
        controller.pause().resume();
        assertEquals(Arrays.asList("Browser", "Calculator", "Messages", "Notes", "Phone"), etiquetas());
    }

    @Test
    public void menuOrdenaPorEtiquetaConMayusculasPrimeroYDejaFueraEsteLauncher() {
        Intent lanzables = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher's own activity is launchable yet never shown in the drawer.
        assertTrue(activity.getPackageManager().queryIntentActivities(lanzables, 0).stream()
                .anyMatch(info -> info.activityInfo.packageName.equals(activity.getPackageName())));
        Arranque.instalar("alarm", "com.example.alarm", false);
        Arranque.instalar("Zoo", "com.example.zoo", false);
        activity.gestor.getMenu().actulizarMenu();
        // "Zoo" comes before "alarm", the order given by comparing characters case-sensitively,
        // where 'Z' precedes 'a'.
        assertEquals(Arrays.asList("Calculator", "Messages", "Phone", "Zoo", "alarm"), etiquetas());
    }

    @Test
    public void tocarUnaAppDelMenuLaLanzaYCierraElMenu() {
        GridView grid = (GridView) vista(R.id.grd_allApps);
        abrirMenu();
        grid.performItemClick(null, 0, 0);
        // The component is the package plus "." plus the label, as built by instalar.
        assertEquals(new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator"), lanzado().getComponent());
        dibujar();
        assertEquals(View.GONE, vista(R.id.menu).getVisibility());

        abrirMenu();
        // Position 2 is Phone, which starts a dial intent rather than its component.
        grid.performItemClick(null, 2, 2);
        assertEquals(Intent.ACTION_DIAL, lanzado().getAction());
        dibujar();
        assertEquals(View.GONE, vista(R.id.menu).getVisibility());

        // Each launcher activity of a package starts itself; a package removed since the last
        // reload starts nothing.
        Arranque.instalar("Calculator History", "com.android.calculator2", false);
        activity.gestor.getMenu().actulizarMenu();
        abrirMenu();
        grid.performItemClick(null, 1, 1);
        assertEquals(new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator History"), lanzado().getComponent());
        dibujar();
        // With activity checks on, starting an intent that resolves to no activity fails inside
        // Robolectric; Messages at position 2 is then deleted, so nothing is recorded and the
        // drawer must still close.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).deletePackage("com.android.messaging");
        abrirMenu();
        grid.performItemClick(null, 2, 2);
        assertNull(lanzado());
        dibujar();
        assertEquals(View.GONE, vista(R.id.menu).getVisibility());
    }

    private PopupWindow menuDeApp(int posicion) {
        GridView grid = (GridView) vista(R.id.grd_allApps);
        // Calls the long-click listener directly, with the child view at that position, and
        // returns the popup it opened.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(posicion), posicion, posicion);
        return ultimoPopup();
    }

    @Test
    public void menuDeUnaAppHaceAccesosYDesinstala() {
        abrirMenu();
        // acess1 makes Messages, at position 1, the app of boton1.
        pulsar(menuDeApp(1), R.id.acess1);
        vista(R.id.boton1).performClick();
        assertEquals("com.android.messaging", lanzado().getPackage());
        pulsar(menuDeApp(0), R.id.acces2);
        assertEquals("com.android.calculator2", activity.getSharedPreferences("inicio", 0).getString("boton2", null));

        // Position 2 is Phone, the system app, whose popup has the uninstall button gone.
        PopupWindow sistema = menuDeApp(2);
        assertEquals(View.GONE, sistema.getContentView().findViewById(R.id.desinsta).getVisibility());
        pulsar(sistema, R.id.cerrar);
        assertFalse(sistema.isShowing());

        pulsar(menuDeApp(0), R.id.desinsta);
        ShadowActivity.IntentForResult desinstalar = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, desinstalar.intent.getAction());
        assertEquals(Uri.parse("package:com.android.calculator2"), desinstalar.intent.getData());
        // The package is deleted before the result arrives, as after a completed uninstall;
        // receiveResult passes the request code to onActivityResult, which reloads the drawer.
        shadowOf(activity.getPackageManager()).deletePackage("com.android.calculator2");
        shadowOf(activity).receiveResult(desinstalar.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Messages", "Phone"), etiquetas());
        // Pending intents are cleared so the next check sees only boton2's click, which starts
        // nothing now that Calculator is gone.
        shadowOf(activity).clearNextStartedActivities();
        vista(R.id.boton2).performClick();
        assertNull(lanzado());
    }

    @Test
    public void almacenamientoMuestraUsadoTotalYPorcentaje() throws Exception {
        Arranque.crearAlmacenamiento();
        // Waits 5.5 seconds of real time for the storage panel to fill in.
        Arranque.esperar(5500);
        assertEquals("Storage", texto(R.id.alma));
        assertEquals("Internal", texto(R.id.text_in));
        // Accepts text such as "1.5 GB / 32 GB", with either dot or comma digits.
        String tamanio = "[\\d.,]+ [KMG]B / [\\d.,]+ [KMG]B";
        assertTrue(texto(R.id.text_internar), texto(R.id.text_internar).matches(tamanio));
        assertTrue(texto(R.id.text_externa), texto(R.id.text_externa).matches(tamanio));
        File interna = Environment.getExternalStorageDirectory();
        // The expected percentage is worked out the same way, used space times 100 over total,
        // with a tolerance of 1.
        int usado = (int) ((interna.getTotalSpace() - interna.getFreeSpace()) * 100 / interna.getTotalSpace());
        assertEquals(usado, ((ProgressBar) vista(R.id.porcentajeInterna)).getProgress(), 1);
    }

    @Test
    public void paginasHastaTresConSuMenuYSeEliminan() throws Exception {
        Inicio inicio = activity.gestor.getInicio();
        ViewPager pestanias = (ViewPager) vista(R.id.pestanias);
        inicio.addVista();
        inicio.addVista();
        inicio.addVista();
        assertEquals(3, pestanias.getAdapter().getCount());
        pestanias.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        Vista tercera = inicio.getVistaActual();
        assertSame(pestanias, tercera.getParent());

        // A press held for half a second opens the page's menu.
        for (int i = 0; i < 6; i++) {
            // One down and five moves 110 ms apart hold the press for about 660 ms of real time
            // before the check.
            tocar(tercera, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, 50);
            Thread.sleep(110);
        }
        assertTrue(ultimoPopup().isShowing());
        ultimoPopup().dismiss();

        pestanias.setCurrentItem(1, false);
        Vista segunda = inicio.getVistaActual();
        // Removing the second page leaves two, detaches the removed view and makes the third page
        // current.
        inicio.eliminarVista(segunda);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pestanias.getAdapter().getCount());
        assertNull(segunda.getParent());
        assertSame(tercera, inicio.getVistaActual());
        assertSame(pestanias, tercera.getParent());
    }

    @Test
    public void tamaniosSeEscribenSeLeenYDanElPorcentaje() {
        // The size helpers are used with a null constructor argument.
        InfoAlmacenamiento info = new InfoAlmacenamiento(null);
        assertEquals("512 KB", info.formatoTamanio(512 * 1024L));
        // 1024 KB stays in KB with a grouping comma, 1536 KB becomes "1.5 MB", and 3221225472
        // bytes, 3 × 1024³, becomes "3 GB".
        assertEquals("1,024 KB", info.formatoTamanio(1024 * 1024L));
        assertEquals("1.5 MB", info.formatoTamanio(1536 * 1024L));
        assertEquals("3 GB", info.formatoTamanio(3221225472L));
        assertEquals("0 KB", info.tamanioUsadoDesde(new File[]{new File("/")}, 1));
        // "1,234.5 MB" is read as 1234.5 × 1024 KB, so the grouping comma is ignored.
        assertEquals(1234.5 * 1024, info.tamanioEnKB("1,234.5 MB"), 0);
        assertEquals(3 * 1024 * 1024, info.tamanioEnKB("3 GB"), 0);
        // 512 MB out of 2 GB is 524288 KB out of 2097152 KB, which is 25%.
        assertEquals(25, info.porcentaje(info.tamanioEnKB("512 MB"), info.tamanioEnKB("2 GB")));
        // Text that cannot be read as a size gives 0.
        assertEquals(0, info.tamanioEnKB("n/a"), 0);
        // 12.5 out of 32 is 39.06%, which comes back as 39, and 0 out of 0 gives 0 rather than
        // failing.
        assertEquals(39, info.porcentaje(12.5, 32));
        assertEquals(0, info.porcentaje(0, 0));
    }

    @Test
    public void vistaMantieneElRelojDentroDeSuPagina() {
        Vista reloj = (Vista) vista(R.id.tiempo).getParent();
        View pagina = (View) reloj.getParent();
        RelativeLayout.LayoutParams posicion = (RelativeLayout.LayoutParams) reloj.getLayoutParams();
        // Sets the starting point to the current margins, so the moves below are measured from
        // where the clock is.
        reloj.set_xYDelta(posicion.leftMargin, posicion.topMargin, false);
        // Far too large a position is clamped to the page size minus the clock's size.
        reloj.setLocalizacion(10000, 10000, false, activity.gestor);
        assertEquals(pagina.getWidth() - reloj.getWidth(), posicion.leftMargin);
        assertEquals(pagina.getHeight() - reloj.getHeight(), posicion.topMargin);
        // A negative x is clamped to 0, and a y of 20 comes out as a top margin of 50.
        reloj.setLocalizacion(-30, 20, false, activity.gestor);
        assertEquals(0, posicion.leftMargin);
        assertEquals(50, posicion.topMargin);
        reloj.setLocalizacion(40, 80, false, activity.gestor);
        assertEquals(40, posicion.leftMargin);
        assertEquals(80, posicion.topMargin);
        // Once moving is switched off, a new position leaves the margins unchanged.
        reloj.setNoMover(true);
        reloj.setLocalizacion(60, 90, false, activity.gestor);
        assertEquals(40, posicion.leftMargin);
    }
}
