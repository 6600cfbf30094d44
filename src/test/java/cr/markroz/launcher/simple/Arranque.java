/*
 * Runs the launcher once under Robolectric and prints what its views show instead of asserting
 * anything. The single test method creates a storage folder, installs the apps named in the apps
 * property, builds MainActivity through its whole lifecycle, lets real time pass, then reads the
 * clock, pages, dock buttons, drawer apps and storage figures before destroying the activity. The
 * static helpers esperar, crearAlmacenamiento and instalar are also called by IdiomaEspanolTest
 * and MainActivityTest to install fake apps, create storage and wait for background work.
 */
package cr.markroz.launcher.simple;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;

import cr.markroz.launcher.simple.objetos.Objeto;

/**
 * Starts the launcher in its host, Robolectric, which stands in for the device; not a test:
 * mvn -B test -Dtest=Arranque -Dapps="Phone:com.android.dialer,Messages:com.android.messaging"
 * Each app of -Dapps (label:package) is installed in Robolectric's package manager first; after
 * about six seconds it prints what the home screen and the drawer show.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // Runs before the activity is built, so the folder already exists when the launcher first
        // starts.
        crearAlmacenamiento();
        // A missing or empty property splits into one empty entry with no colon, which is skipped;
        // "Phone:com.android.dialer" installs label Phone in package com.android.dialer, and any
        // text after a second colon is ignored.
        for (String app : System.getProperty("apps", "").split(",")) {
            if (app.contains(":")) {
                // Apps given on the command line are never installed as system apps, so
                // FLAG_SYSTEM stays clear.
                instalar(app.split(":")[0], app.split(":")[1], false);
            }
        }
        // setup() takes the activity through create, start and resume, so Gestor has been created
        // and started before the wait.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Six seconds of wall-clock time, with the main looper idled about sixty times along the
        // way.
        esperar(6000);

        System.out.println("Clock: " + texto(activity, R.id.tiempo) + " " + texto(activity, R.id.tiempo2) + ", " + texto(activity, R.id.tiempo3));
        // Prints the class of the container holding the current page and how many children the
        // pestanias view has.
        System.out.println("Pages: " + activity.gestor.getInicio().getVistaActual().getParent().getClass().getSimpleName()
                + " with " + ((android.view.ViewGroup) activity.findViewById(R.id.pestanias)).getChildCount());
        for (int boton : new int[]{R.id.boton1, R.id.boton2}) {
            // getNextStartedActivity consumes the intent it returns, so each button's line shows
            // only what its own click started, and null means nothing was started.
            activity.findViewById(boton).performClick();
            Intent lanzado = shadowOf(activity).getNextStartedActivity();
            System.out.println(activity.getResources().getResourceEntryName(boton) + " starts: "
                    + (lanzado == null ? "nothing" : lanzado.getAction() + " " + lanzado.getPackage()));
        }
        System.out.println("Dock button: " + texto(activity, R.id.abrir_menu));
        System.out.println("Editor banner: " + (activity.findViewById(R.id.ventana_editor).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("Drawer: " + (activity.findViewById(R.id.menu).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        for (Objeto app : activity.gestor.getMenu().getApps()) {
            System.out.println("  app: " + app.label + " (" + app.name + ")");
        }
        System.out.println(texto(activity, R.id.alma) + ": " + texto(activity, R.id.text_in) + " " + texto(activity, R.id.text_internar)
                + " (" + ((ProgressBar) activity.findViewById(R.id.porcentajeInterna)).getProgress() + "%), external "
                + texto(activity, R.id.text_externa) + " (" + ((ProgressBar) activity.findViewById(R.id.porcentajeExterna)).getProgress() + "%)");
        // Pausing runs gestor.parar() before the activity is stopped and destroyed.
        controller.pause().stop().destroy();
    }

    private static String texto(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets real time pass for the launcher's threads, running what they post to the UI thread. */
    static void esperar(long milisegundos) throws InterruptedException {
        // Counts wall-clock time, not Robolectric's clock, because the launcher's own threads run
        // in real time.
        long fin = System.currentTimeMillis() + milisegundos;
        while (System.currentTimeMillis() < fin) {
            // Sleeping lets the other threads work; idle() then runs whatever they posted to the
            // main looper that is already due.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stands in for the device's /storage where this machine lacks it: one volume holding a file. */
    static void crearAlmacenamiento() throws IOException {
        // An existing /storage is left alone; otherwise mkdirs creates both folder levels and
        // createNewFile puts one entry in the volume.
        if (!new File("/storage").exists()) {
            new File("/storage/volumen").mkdirs();
            new File("/storage/volumen/archivo").createNewFile();
        }
    }

    /** Installs a launcher app in Robolectric's package manager, which stands in for the device's. */
    static void instalar(String label, String paquete, boolean sistema) {
        // One ApplicationInfo is shared by the package and its activity, so both carry the same
        // label and flags.
        ApplicationInfo aplicacion = new ApplicationInfo();
        aplicacion.packageName = paquete;
        aplicacion.nonLocalizedLabel = label;
        aplicacion.flags = sistema ? ApplicationInfo.FLAG_SYSTEM : 0;
        ActivityInfo actividad = new ActivityInfo();
        actividad.packageName = paquete;
        // The activity name is the package plus "." plus the label, for example
        // "com.android.calculator2.Calculator"; MainActivityTest expects that exact component,
        // even when the label holds a space.
        actividad.name = paquete + "." + label;
        actividad.nonLocalizedLabel = label;
        actividad.applicationInfo = aplicacion;
        PackageInfo paqueteInfo = new PackageInfo();
        paqueteInfo.packageName = paquete;
        paqueteInfo.applicationInfo = aplicacion;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A second activity of an installed package joins it.
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and only
            // then is the package installed.
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(paquete, 0);
        } catch (PackageManager.NameNotFoundException e) {
            pm.installPackage(paqueteInfo);
        }
        pm.addOrUpdateActivity(actividad);
        // The MAIN action with the LAUNCHER category is what lets a query for launchable
        // activities find this one.
        IntentFilter filtro = new IntentFilter(Intent.ACTION_MAIN);
        filtro.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(paquete, actividad.name), filtro);
    }
}
