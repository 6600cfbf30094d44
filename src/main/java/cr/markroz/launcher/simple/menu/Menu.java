/*
 * Builds the launcher's full app drawer. It queries every launcher activity from the
 * PackageManager into one static, sorted list, and a grid adapter shows that list. It launches an
 * entry on tap, offers shortcut and uninstall actions on long press, and slides the drawer and the
 * home panel in and out. The constructor loads the apps, binds the adapter and then attaches
 * listeners in that order, because the listeners need the grid found while binding. iniciar and
 * parar start and stop a background thread that posts a reload every five minutes. Storage figures
 * reach the screen through setInfoAlmacenamiento, which posts its updates to the UI thread.
 */
package cr.markroz.launcher.simple.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cr.markroz.launcher.simple.R;
import cr.markroz.launcher.simple.gestor.Gestor;
import cr.markroz.launcher.simple.herramientas.InfoAlmacenamiento;
import cr.markroz.launcher.simple.objetos.Objeto;
import cr.markroz.launcher.simple.vistas.Vista;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Menu implements Runnable {
    private Activity activity;
    /**
     * Written by the calling thread in iniciar and parar and read by the refresh loop in run(), so
     * volatile makes a stop visible to the loop.
     */
    private volatile boolean corriendo = false;
    /**
     * Milliseconds of sleep counted by the refresh loop since the last reload; it is set back to 0
     * once it reaches 300000.
     */
    private int contador = 0;
    private ArrayAdapter<Objeto> adapter;
    /**
     * Re-entry guard for cargarApps; the finally block there sets it back to false.
     */
    private boolean cargandoApps = false;
    /**
     * Stays null until cargarApps runs, which the constructor does.
     */
    private PackageManager packageManager;
    private FrameLayout menu;
    private RelativeLayout inicio;
    private Gestor gestor;
    private TextView text_interna;
    private TextView text_externa;
    private ProgressBar poInterna, poExterna;
    private final InfoAlmacenamiento infoAlmacenamiento;
    /**
     * Static, so every Menu instance shares one list. The adapter is built over this same list
     * object, so the adapter's clear() also empties it.
     */
    private static List<Objeto> apps = new ArrayList<>();
    /**
     * Created in iniciar, then joined and set to null in parar.
     */
    private Thread actualizarMenu;
    @SuppressLint("NewApi")
    public Menu(Activity activy, Gestor gestor) {
        this.gestor = gestor;
        this.activity = activy;

        // Lets the window lay out beyond the screen decorations; the flag is set only on KitKat
        // and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activy.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        menu = (FrameLayout) activy.findViewById(R.id.menu);
        // The drawer starts disabled; only the end of a show animation enables it.
        menu.setEnabled(false);
        inicio = (RelativeLayout) activy.findViewById(R.id.inicio);

        this.contenedorAd = (Vista) activy.findViewById(R.id.hola);
        text_interna = (TextView) activy.findViewById(R.id.text_internar);

        TextView textIn = (TextView) activy.findViewById(R.id.text_in);
        textIn.setText(gestor.getIdioma().interna);
        TextView textAlmacenamiento = (TextView) activy.findViewById(R.id.alma);
        textAlmacenamiento.setText(gestor.getIdioma().almacenamiento);

        text_externa = (TextView) activy.findViewById(R.id.text_externa);
        poInterna = (ProgressBar) activy.findViewById(R.id.porcentajeInterna);
        poExterna = (ProgressBar) activy.findViewById(R.id.porcentajeExterna);

        // The storage helper receives this Menu.
        infoAlmacenamiento = new InfoAlmacenamiento(this);

        // Order matters: cargarApps fills apps while adapter is still null, so it sends no
        // notifications. agregarAppsALaVista then sets grdView and the adapter, and agregarEvento
        // needs grdView to be non-null.
        adapter = null;
        cargarApps();
        agregarAppsALaVista();
        agregarEvento();
    }
    private Vista contenedorAd;

    /**
     * Stops storage polling and clears the loop flag. join then blocks the caller until run()
     * notices, which takes up to about one 100 ms sleep.
     */
    public void parar() {
        infoAlmacenamiento.parar();
        corriendo = false;
        try {
            if (actualizarMenu != null)
                actualizarMenu.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A Thread can be started only once, so it is dropped here and iniciar builds a new one.
        actualizarMenu = null;
    }

    /**
     * Reloads the app list at once and starts storage polling. It sets the flag that keeps run()
     * looping and starts the refresh thread.
     */
    public void iniciar() {
        actulizarMenu();
        infoAlmacenamiento.iniciar();
        if (actualizarMenu == null)
            actualizarMenu = new Thread(this);
        corriendo = true;
        actualizarMenu.start();
    }


    /**
     * May be called off the UI thread, so the views are changed inside runOnUiThread. Each text
     * reads "used / max", for example interna "12 GB" with internaM "32 GB" gives "12 GB / 32 GB".
     */
    public void setInfoAlmacenamiento(final String internaM, final String interna, final int porcentajeIn, final String externaMax, final String externa, final int porcentajeExterna) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        text_interna.setText(interna + " / " + internaM);
                        text_externa.setText(externa + " / " + externaMax);
                        // With max 100 the percentages map straight onto the bars, so porcentajeIn
                        // 37 fills 37 percent of the bar.
                        poInterna.setMax(100);
                        poInterna.setProgress(porcentajeIn);

                        poExterna.setMax(100);
                        poExterna.setProgress(porcentajeExterna);
                    }
                });

    }

    /**
     * Returns null until cargarApps has reached its assignment.
     */
    public PackageManager getPackageManager() {
        return packageManager;
    }

    /**
     * Slides the drawer vertically by fractions of its own height. Showing moves it from 1 (one
     * full height below) up to 0, and hiding moves it from 0 down to 1.15, a little past its own
     * height.
     */
    private void animarMenu(final boolean mostrar) {
        AnimationSet set = new AnimationSet(true);

        Animation animation;
        if (mostrar)
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        else
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1.15f);

        animation.setDuration(800);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(
                set, 0.15f);
        menu.setLayoutAnimation(controller);
        menu.setLayoutAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animacion) {
                // The drawer is disabled and unfocusable for the whole run. Its visibility
                // switches as the animation starts, so a hiding drawer leaves layout at once.
                menu.setEnabled(false);
                menu.setFocusable(false);
                if (mostrar)
                    menu.setVisibility(View.VISIBLE);
                else
                    menu.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animacion) {
                menu.setEnabled(mostrar);
                menu.setFocusable(mostrar);
                // Hiding reloads the app list, so apps installed or removed meanwhile appear the
                // next time the drawer opens.
                if (!mostrar)
                    actulizarMenu();
            }
        });
        menu.startAnimation(animation);
    }

    /**
     * && binds tighter than ||, so this returns either when the drawer is already GONE and a hide
     * is asked for, or on any request while items are being moved. On show the home panel animates
     * out first; on hide the drawer goes first.
     */
    public void mostrarOcultarMenu(boolean mostrar, boolean conAnimacion) {
        // Ver si el menu esta ocultado
        if (menu.getVisibility() == View.GONE && !mostrar || gestor.isMoverItems())
            return;

        if (conAnimacion) {
            if (mostrar) {
                animarInicio(!mostrar);
                animarMenu(mostrar);

            } else {
                animarMenu(mostrar);
                animarInicio(!mostrar);
            }
        } else {
            // Without animation the views swap visibility directly, and no reload happens.
            if (mostrar) {
                menu.setVisibility(View.VISIBLE);
                inicio.setVisibility(View.GONE);
            } else {
                inicio.setVisibility(View.VISIBLE);
                menu.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Mirrors animarMenu for the home panel, using 600 ms and a 0.1 delay (60 ms per child). Its
     * end does not reload anything.
     */
    private void animarInicio(final boolean mostrar) {
        AnimationSet set = new AnimationSet(true);

        Animation animation;
        if (mostrar)
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        else
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1.15f);

        animation.setDuration(600);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(
                set, 0.1f);
        inicio.setLayoutAnimation(controller);
        inicio.setLayoutAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animacion) {
                inicio.setEnabled(false);
                inicio.setFocusable(false);
                if (mostrar)
                    inicio.setVisibility(View.VISIBLE);
                else
                    inicio.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animacion) {
                inicio.setEnabled(mostrar);
                inicio.setFocusable(mostrar);
            }
        });
        inicio.startAnimation(animation);
    }


    /**
     * Returns the live shared list, not a copy, so its indexes match grid positions.
     */
    public List<Objeto> getApps() {
        return apps;
    }

    /**
     * Needs grdView to be set already; a null grid throws here, and the catch at the end only logs
     * it.
     */
    public void agregarEvento() {
        try {
            grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // An entry whose label, lowercased, is exactly "phone" or "teléfono" opens the
                    // dialer through ACTION_DIAL instead of its own activity.
                    if (apps.get(position).label.toString().toLowerCase().equals("phone") || apps.get(position).label.toString().toLowerCase().equals("teléfono")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        activity.startActivity(intent);
                        mostrarOcultarMenu(false, true);
                    } else {

                        // Positions index the static apps list, which the adapter shows in the
                        // same order. The entry's own activity is started; a package removed since
                        // the last reload starts nothing.
                        Intent intent = Intent.makeMainActivity(new ComponentName(apps.get(position).name.toString(), apps.get(position).actividad))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        mostrarOcultarMenu(false, true);
                    }
                }
            });

            // A long press opens a popup with close, two shortcut slots and uninstall. Each button
            // acts on the entry at the captured position.
            grdView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    LayoutInflater layoutInflater = LayoutInflater.from(activity);
                    Vista popUpView = (Vista) layoutInflater.inflate(R.layout.menu_menu, null);

                    final PopupWindow popupWindow = new PopupWindow(
                            popUpView,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            true
                    );

                    Button cerrar = (Button) popUpView.findViewById(R.id.cerrar);
                    cerrar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    Button acceso1 = (Button) popUpView.findViewById(R.id.acess1);
                    acceso1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The home panel receives the whole list plus the index, and picks the
                            // entry itself.
                            gestor.getInicio().cambiarBoton1(apps, position);
                            popupWindow.dismiss();
                        }
                    });
                    Button acceso2 = (Button) popUpView.findViewById(R.id.acces2);
                    acceso2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gestor.getInicio().cambiarBoton2(apps, position);
                            popupWindow.dismiss();
                        }
                    });

                    final Button desinsta = (Button) popUpView.findViewById(R.id.desinsta);
                    desinsta.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gestor.desinstalarApps(apps.get(position).name);
                            popupWindow.dismiss();
                        }
                    });
                    // A fresh PackageManager comes from the activity here, so this does not rely
                    // on the field having been set.
                    final PackageManager packageManager = activity.getPackageManager();
                    try {
                        // If the package can't be found, the exception is only printed, and the
                        // uninstall button stays visible.
                        final ApplicationInfo appInfo = packageManager.getApplicationInfo(apps.get(position).name.toString(), 0);
                        // System apps cannot be uninstalled
                        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                            desinsta.setVisibility(View.GONE);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    final View rootView = view.getRootView();
                    // Filled with the pressed cell's screen x and y. The popup's top-left goes to
                    // the cell's bottom-left: a cell at (200, 500) with height 150 puts the popup
                    // at (200, 650).
                    int posicion[] = new int[2];

                    view.getLocationOnScreen(posicion);

                    popupWindow.setAnimationStyle(R.style.animacion_menu);
                    popupWindow.showAtLocation(
                            rootView,
                            Gravity.START | Gravity.TOP,
                            posicion[0],
                            posicion[1] + view.getHeight()
                    );

                    // Returning true consumes the long press, so no item click follows it.
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("Error Grid", e.getMessage() + " Grid");

        }
    }

    /**
     * Sums getLeft up the parent chain until the parent is the root view. For example, left 10
     * inside a parent whose left is 40 under the root gives 50.
     */
    private int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Same walk as getRelativeLeft, summing getTop.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }


    private GridView grdView;

    /**
     * The adapter is built only once, over the shared apps list. Later reloads refill that list
     * and notify the adapter, and never replace it.
     */
    private void agregarAppsALaVista() {
        try {

            grdView = (GridView) activity.findViewById(R.id.grd_allApps);
            if (adapter == null) {
                adapter = new ArrayAdapter<Objeto>(activity, R.layout.items_menu, apps) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        // Check if an existing view is being reused, otherwise inflate the view
                        ViewHolderItem viewHolder; // view lookup cache stored in tag

                        // A recycled cell keeps its holder in the tag, so the findViewById lookups
                        // run only when a cell is first inflated.
                        if (convertView == null) {

                            LayoutInflater inflater = activity.getLayoutInflater();

                            // If there's no view to re-use, inflate a brand new view for row
                            convertView = inflater.inflate(R.layout.items_menu, parent, false);
                            viewHolder = new ViewHolderItem();

                            // Find the child views.
                            viewHolder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
                            viewHolder.name = (TextView) convertView.findViewById(R.id.txt_name);
                            viewHolder.label = (TextView) convertView.findViewById(R.id.txt_label);
                            convertView.setTag(viewHolder);
                        } else {
                            // View is being recycled, retrieve the viewHolder object from tag
                            viewHolder = (ViewHolderItem) convertView.getTag();
                        }

                        // Populate the views
                        Objeto data = apps.get(position);
                        // For a null entry the recycled cell keeps whatever it showed before.
                        if (data != null) {
                            viewHolder.icon.setImageDrawable(data.icon);
                            viewHolder.label.setText(data.label);
                            // The name field shows the package name.
                            viewHolder.name.setText(data.name);
                        }

                        return convertView;
                    }

                    // View lookup cache
                    final class ViewHolderItem {
                        ImageView icon;
                        TextView label;
                        TextView name;
                    }
                };
            }
            grdView.setAdapter(adapter);
        } catch (Exception e) {

            Log.e("Error agregarApps", e.getMessage() + " agregarAppsALaVista");
        }
    }

    public ArrayAdapter<Objeto> getAdapter() {
        return adapter;
    }

    /**
     * Refills the shared list with one Objeto per launcher activity, skips this launcher, sorts
     * the list and then notifies the adapter. Any exception is only logged, which can leave the
     * list partly filled or empty.
     */
    private void cargarApps() {
        try {
            if (!cargandoApps) {
                cargandoApps = true;
                if (adapter != null) {
                    // Clearing through the adapter empties the shared list and notifies the grid.
                    // apps.clear() below covers the first load, when no adapter exists yet.
                    adapter.clear();
                }
                apps.clear();

                packageManager = activity.getPackageManager();

                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);

                // One entry per launcher activity, so a package with several such activities
                // appears more than once under the same package name.
                List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(i, 0);
                for (ResolveInfo ri : availableActivities) {
                    // Skip this launcher itself
                    if (ri.loadLabel(packageManager).equals(activity.getResources().getString(R.string.app_name)))
                        continue;

                    Objeto app = new Objeto();
                    app.label = ri.loadLabel(packageManager);
                    app.name = ri.activityInfo.packageName;
                    app.actividad = ri.activityInfo.name;
                    app.icon = ri.activityInfo.loadIcon(packageManager);
                    // These are the activity's flags, not the application's.
                    app.flags = ri.activityInfo.flags;
                    apps.add(app);
                }

                // Ordered by Objeto's own compareTo.
                Collections.sort(apps);
                if (adapter != null) {
                    // Both notifications fire, so the grid redraws from the refilled list.
                    adapter.notifyDataSetChanged();
                    adapter.notifyDataSetInvalidated();
                }
            }
        } catch (Exception e) {
            Log.e("Error cargarApps", e.getMessage() + " cargarApps");
        } finally {
            cargandoApps = false;
        }
    }

    /**
     * Public entry point used by iniciar, by the hide animation and by the refresh thread.
     */
    public void actulizarMenu() {
        cargarApps();
    }

    /**
     * Checks the flag every 100 ms and reloads after 300000 ms of counted sleep, i.e. five
     * minutes. Only sleep time is counted, so real intervals run slightly longer. The reload is
     * posted to the UI thread, because it changes the grid's adapter.
     */
    public void run() {
        while (corriendo) {
            if (contador >= 300000) {
                contador = 0;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actulizarMenu();
                    }
                });
            }
            try {
                // An interrupt is only printed; the loop keeps going while corriendo is true.
                contador += 100;
                Thread.sleep(100);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        }
    }

}
