/*
 * Builds the launcher's home screen: a ViewPager of swipeable pages, two shortcut buttons, an
 * editor bar and long-press menus. The constructor reads the saved button choices from the
 * "inicio" preferences, finds the views in the activity layout, scans the launchable apps to give
 * each button its icon and click action, and adds the first page, which carries a clock. Pages
 * live in the inner adapter's list, capped at three, and addVista and eliminarVista change that
 * list and then notify the pager. Long presses open a popup menu or an app-picker fragment only
 * while the editor bar is hidden and the matching flag is false; the flags are cleared through
 * their setters.
 */
package cr.markroz.launcher.simple.inicio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cr.markroz.launcher.simple.R;
import cr.markroz.launcher.simple.gestor.Gestor;
import cr.markroz.launcher.simple.idioma.Idioma;
import cr.markroz.launcher.simple.menu.MenuApps;
import cr.markroz.launcher.simple.objetos.Objeto;
import cr.markroz.launcher.simple.objetos.Reloj;
import cr.markroz.launcher.simple.vistas.Vista;

import java.util.ArrayList;
import java.util.List;

public class Inicio {
    private Activity activity;
    private final ViewPager pestanias;
    private Vista ventana_editor;
    private Gestor gestor;
    /**
     * Static, so every instance shares it; the constructor sets it to null so cargarAppsBotones
     * rebuilds it each time.
     */
    private static List<Objeto> apps;
    private PackageManager packageManager;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private AdaptadorPestanias adaptadorPestanias;
    /**
     * Page cap checked by addVista and hayLugarParaPaginas with a strict less-than, so the pager
     * holds at most three pages.
     */
    private int numeroMaximoPagina=3;
    private ImageView boton2;
    private ImageView boton1;
    private String nombreBoton1="teléfono";
    private String nombreBoton2="mensajes";
    /**
     * Gate menuContextual and menuAccesos; menuAccesos sets its own flag to true, and both flags
     * are cleared from outside through their setters.
     */
    private boolean mostrandoMenu= false;
    private boolean mostrandoAccesos= false;

    public Inicio( Activity activity ,Gestor gestor){
        this.gestor =gestor;
        this.activity=activity;
        preferences = getActivity().getSharedPreferences("inicio", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // Defaults follow the UI language so they can match the lowercased labels of the stock
        // apps; for example, an IDIOMA of "ES" lowercases to "es" and picks "teléfono".
        if(Idioma.IDIOMA.toLowerCase().equals("es")){
            nombreBoton1="teléfono";
            nombreBoton2="mensajes";
        }else{
            nombreBoton1="phone";
            nombreBoton2="messages";
        }

        // A saved choice overrides the default; cambiarBoton stores package names, so after a
        // change cargarAppsBotones matches these against packageName rather than the label.
        nombreBoton1=preferences.getString("boton1",nombreBoton1);
        nombreBoton2=preferences.getString("boton2",nombreBoton2);
        pestanias = (ViewPager)activity.findViewById(R.id.pestanias);
        adaptadorPestanias = new AdaptadorPestanias ();
        // The adapter must be attached before pages are added at the end of the constructor.
        pestanias.setAdapter(adaptadorPestanias);

        ventana_editor=(Vista) activity.findViewById(R.id.ventana_editor);
        TextView text = (TextView) activity.findViewById(R.id.editor_text);
        text.setText(gestor.getIdioma().modo_editor);

        Button terminar_editor = (Button) activity.findViewById(R.id.terminar_editor);

        terminar_editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the editor turns off item moving and hides the bar, which lets the
                // long-press menus open again, since both check that the bar is GONE.
                if(gestor!=null){
                    gestor.setMoverItems(false);
                    ventana_editor.setVisibility(View.GONE);
                }
            }
        });

        boton1 = (ImageView) activity.findViewById(R.id.boton1);
        boton2 = (ImageView) activity.findViewById(R.id.boton2);
        // Forces cargarAppsBotones to query the package manager again instead of reusing the
        // shared list.
        apps = null;
        // Must run after both buttons are found, because it sets their icons and click listeners.
        cargarAppsBotones();
        RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.inicio);
        layout.setLongClickable(true);

        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the layout itself opens the menu at the fixed point (100, 500),
                // not at the touch position.
                menuContextual(100,500,v);
                return true;
            }
        });

        boton1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The number tells MenuApps which of the two buttons it is replacing.
                menuAccesos(100,500,(ImageView)v,1);
                return true;
            }
        });

        boton2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                menuAccesos(100,500,(ImageView)v,2);
                return true;
            }
        });

        // The clock page is added first, so it is always page 0 unless it is removed.
        adaptadorPestanias.addView(pestaniaPrincipal());
        adaptadorPestanias.notifyDataSetChanged();
    }

    public void cambiarBoton1(List<Objeto> apps, int indice){
        cambiarBoton(boton1,1,apps,indice);
    }

    public void cambiarBoton2(List<Objeto> apps, int indice){
        cambiarBoton(boton2,2,apps,indice);
    }

    /**
     * Replaces a button's action with the app at indice in apps and saves its package name, so the
     * next construction restores it. Clicks do nothing while items are being moved. A label of
     * "phone" or "teléfono" opens the dialer instead of launching the package.
     */
    private void cambiarBoton(ImageView boton, int numero, List<Objeto> apps, int indice) {
        final Objeto objeto = apps.get(indice);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!gestor.isMoverItems()) {
                    // The label is lowercased before comparing, so "Phone" and "Teléfono" also
                    // match.
                    if (objeto.label.toString().toLowerCase().equals("phone") || objeto.label.toString().toLowerCase().equals("teléfono")) {
                        Intent call = new Intent(Intent.ACTION_DIAL);
                        gestor.getInicio().getActivity().startActivity(call);
                    } else {
                        // An app removed since it was chosen starts nothing.
                        Intent launchIntent = gestor.getMenu().getPackageManager().getLaunchIntentForPackage(objeto.name.toString());
                        if (launchIntent != null)
                            gestor.getInicio().getActivity().startActivity(launchIntent);
                    }
                }
            }
        });
        boton.setImageDrawable(objeto.icon);

        // Any number other than 1 saves the choice under "boton2".
        if (numero == 1) {
            gestor.getInicio().getEditor().putString("boton1", objeto.name.toString());
            gestor.getInicio().getEditor().apply();
            gestor.getInicio().getEditor().commit();
        } else {
            gestor.getInicio().getEditor().putString("boton2", objeto.name.toString());
            gestor.getInicio().getEditor().apply();
            gestor.getInicio().getEditor().commit();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void addVista() {
        // At the cap nothing is inflated; for example, with three pages the call returns without a
        // change.
        if(adaptadorPestanias.getCount() < numeroMaximoPagina){
            Vista vista= (Vista) LayoutInflater.from(activity).inflate(R.layout.pagina1,null);
            // Emulates a long press: each DOWN or MOVE event that comes more than 100 ms after the
            // last counted one adds 100 to conteo, and at 500, after five counted events, the menu
            // opens at the raw screen point. Any other action, such as UP or CANCEL, resets the
            // count. Returning true consumes every event on the page.
            vista.setOnTouchListener(new View.OnTouchListener() {
                long tiempoAnterior=0;
                int conteo=0;
                boolean clicklargo=false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Raw coordinates are relative to the screen, which matches showAtLocation's
                    // offsets in menuContextual.
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();


                    Log.e("fwe",""+x+" "+y);

                    if(event.getAction()==MotionEvent.ACTION_MOVE ||event.getAction()==MotionEvent.ACTION_DOWN){

                        if (System.currentTimeMillis()>tiempoAnterior+100){
                            tiempoAnterior=System.currentTimeMillis();
                            conteo+=100;
                        }

                        if (conteo>=500){
                            clicklargo=true;
                            conteo=0;
                        }

                    }else{
                        conteo=0;
                        clicklargo=false;
                    }

                    if (clicklargo){
                        conteo=0;
                        clicklargo=false;
                        menuContextual(x,y,v);
                    }
                    return true;
                }
            });

            adaptadorPestanias.addView(vista);
            adaptadorPestanias.notifyDataSetChanged();
        }
    }

    /**
     * Removing the page from the list, then notifying, makes getItemPosition return POSITION_NONE
     * for it, so the pager destroys its view.
     */
    public void eliminarVista(Vista vista){
        adaptadorPestanias.eliminarView(vista);
        adaptadorPestanias.notifyDataSetChanged();
        // Jumps to the last remaining page; for example, removing one of three pages leaves size 2
        // and selects item 1.
        pestanias.setCurrentItem(adaptadorPestanias.paginas.size()-1);
    }

    class AdaptadorPestanias extends PagerAdapter {

        /**
         * The list order is the pager order: the index of a page here is its position.
         */
        private ArrayList<Vista> paginas = new ArrayList<Vista>();

        @Override
        public int getCount() {
            return paginas.size();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public Object instantiateItem(ViewGroup parent, int position) {
            // The stored view itself is attached; ViewGroup.addView throws if the view already has
            // a parent, and destroyItem's removeView keeps attach and detach paired.
            View pagina = paginas.get(position);
            parent.addView(pagina);
            return pagina;
        }

        public int addView (View view) {
            return addView (view, paginas.size());
        }

        /**
         * The cast throws for any view that is not a Vista, and a position outside 0..size throws
         * IndexOutOfBoundsException.
         */
        public int addView (View view, int position) {
            paginas.add(position,(Vista)view);
            return position;
        }

        public void eliminarView (View view) {
            // Removes the first matching page; a view not in the list leaves it unchanged.
            paginas.remove(((Vista)view));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view serves as its own key object, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup parent, int position, Object object) {
            parent.removeView((View) object);
        }

        /**
         * A removed page gives POSITION_NONE, so the pager drops it.
         */
        @Override
        public int getItemPosition(Object object) {
            int posicion = paginas.indexOf(object);
            // Pages still in the list report their current index, so they move left when an
            // earlier page is removed.
            return posicion < 0 ? POSITION_NONE : posicion;
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private Vista pestaniaPrincipal() {
        Vista vista= (Vista) LayoutInflater.from(activity).inflate(R.layout.pagina1,null);

        // Reloj is built for its effect on the page; a NullPointerException from it is dropped, so
        // the page is still returned without a clock.
        try{
            new Reloj(activity,vista,gestor);
        }catch (NullPointerException e){}

        // Same timed long-press counting as in addVista: five counted DOWN or MOVE events, each
        // more than 100 ms after the last, open the menu at the touch point.
        vista.setOnTouchListener(new View.OnTouchListener() {
            long tiempoAnterior=0;
            int conteo=0;
            boolean clicklargo=false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int x = (int) event.getRawX();
                int y = (int) event.getRawY();


                Log.e("fwe",""+x+" "+y);

                if(event.getAction()==MotionEvent.ACTION_MOVE ||event.getAction()==MotionEvent.ACTION_DOWN){

                    if (System.currentTimeMillis()>tiempoAnterior+100){
                        tiempoAnterior=System.currentTimeMillis();
                        conteo+=100;
                    }

                    if (conteo>=500){
                        clicklargo=true;
                        conteo=0;
                    }

                }else{
                    conteo=0;
                    clicklargo=false;
                }

                if (clicklargo){
                    conteo=0;
                    clicklargo=false;
                    menuContextual(x,y,v);
                }
                return true;
            }
        });

        return vista;
    }

    public Vista getVistaActual(){
        // Assumes the pager's current item indexes into paginas.
        return this.adaptadorPestanias.paginas.get(pestanias.getCurrentItem());
    }

    public void mostrarOcultarVentanaEditor(boolean v){
        if(v){
            ventana_editor.setVisibility(View.VISIBLE);
        }else{
            ventana_editor.setVisibility(View.GONE);
        }
    }

    public void menuAccesos(int x, int y, ImageView v,int num){
        // Opens only when no picker is already showing and the editor bar is hidden; the picker is
        // placed at the button's screen location, and x and y are not read.
        if(!mostrandoAccesos && ventana_editor.getVisibility()==View.GONE){
            FragmentManager fm= activity.getFragmentManager();
            MenuApps dialogFragment = new MenuApps ();
            int localizacion[] = new int[2];
            v.getLocationOnScreen(localizacion);
            dialogFragment.setPosicion(localizacion[0],localizacion[1]);
            dialogFragment.setGestor(gestor);
            dialogFragment.setImageView(v);
            dialogFragment.setIndice(num);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // Added over the activity's content root and pushed on the back stack, so Back removes
            // it.
            transaction.add(android.R.id.content, dialogFragment)
                    .addToBackStack(null).commit();
            // Stays true until setMostrandoAccesos(false) is called, which blocks any further
            // picker.
            mostrandoAccesos =true;
        }
    }

    public void menuContextual(int x,int y,View v){

        // Shown only when no menu is marked as showing and the editor bar is hidden.
        if(!mostrandoMenu && ventana_editor.getVisibility()==View.GONE){
            Vista vista= (Vista) LayoutInflater.from(activity).inflate(R.layout.menu_inicio,null);

            // The final true makes the popup focusable, so it can take key input and Back can
            // close it.
            final PopupWindow popup = new PopupWindow(vista,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
            //Nos aseguramos de que se cierre al pulsar en otro lado
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);

            Button cerrar = (Button) vista.findViewById(R.id.cerrar);
            cerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });

            final Button move_item = (Button) vista.findViewById(R.id.mover_items);
            move_item.setText( gestor.getIdioma().mover_items);

            move_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(gestor!=null){
                        // Turns on move mode, in which the button click listeners ignore taps; the
                        // popup is closed only if gestor is set.
                        gestor.setMoverItems(true);
                        popup.dismiss();
                    }
                }
            });

            Button cambiarFondo = (Button) vista.findViewById(R.id.cambioFondo);
            cambiarFondo.setText( gestor.getIdioma().cambiar_fondo);

            cambiarFondo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
                    gestor.getInicio().getActivity().startActivity(Intent.createChooser(intent, "Select Wallpaper"));
                    popup.dismiss();
                }
            });

            // The root view only supplies the window token; the position comes from x and y.
            View contentView = v.getRootView();

            popup.setAnimationStyle(R.style.animacion_menu);

            // With TOP|START gravity, x and y are offsets from the window's top-left corner, so
            // raw touch points land where the finger was.
            popup.showAtLocation(contentView, Gravity.TOP | Gravity.START, x, y);
        }
    }

    /**
     * Matches each launcher activity against the saved names by package name or lowercased label.
     * Because the second check sits in the else branch, one app can fill at most one button, and
     * when several apps match, the last one in the query result sets the button. An exception is
     * logged and leaves the buttons as they were at that point.
     */
    private void cargarAppsBotones() {

        try{
            packageManager=activity.getPackageManager();

            if (apps == null) {
                apps = new ArrayList<Objeto>();
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                // Only activities that answer MAIN with category LAUNCHER are listed, which is the
                // set shown in an app drawer.
                final List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(i, 0);

                for (final ResolveInfo info : availableActivities) {
                    Objeto objeto = new Objeto();
                    objeto.label = info.loadLabel( packageManager);
                    objeto.name = info.activityInfo.packageName;
                    objeto.icon = info.activityInfo.loadIcon( packageManager);
                    objeto.flags = info.activityInfo.flags;

                    // A match on package name covers saved choices, and a match on lowercased
                    // label covers the language defaults such as "teléfono".
                    if (info.activityInfo.packageName.equals(nombreBoton1) || info.loadLabel( packageManager).toString().toLowerCase().equals(nombreBoton1)) {
                        boton1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Mientras se mueven los items no se abre nada
                                if (!gestor.isMoverItems()) {
                                    // The label is loaded again on each click, and the dialer
                                    // opens for the phone entry just as in cambiarBoton.
                                    if (info.loadLabel( packageManager).toString().toLowerCase().equals("phone") || info.loadLabel( packageManager).toString().toLowerCase().equals("teléfono")) {
                                        Intent call = new Intent(Intent.ACTION_DIAL);
                                        activity.startActivity(call);
                                    } else {
                                        Intent launchIntent = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName);
                                        if (launchIntent != null)
                                            activity.startActivity(launchIntent);
                                    }
                                }
                            }
                        });
                        boton1.setImageDrawable(info.activityInfo.loadIcon( packageManager));
                    } else{

                        // Checked only for apps that did not match button 1; this listener always
                        // launches the package and never opens the dialer.
                        if (info.activityInfo.packageName.equals(nombreBoton2) || info.loadLabel( packageManager).toString().toLowerCase().equals(nombreBoton2)) {
                            boton2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //Mientras se mueven los items no se abre nada
                                    if (!gestor.isMoverItems()) {
                                        Intent launchIntent = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName);
                                        if (launchIntent != null)
                                            activity.startActivity(launchIntent);
                                    }
                                }
                            });
                            boton2.setImageDrawable(info.activityInfo.loadIcon( packageManager));
                        }
                    }
                }
            }
        }catch (Exception e){
            // getMessage may be null, in which case the log reads "null cargarApps".
            Log.e("Error cargarApps",e.getMessage()+" cargarApps");
        }
    }

    public void setMostrandoMenu(boolean mostrandoMenu) {
        this.mostrandoMenu = mostrandoMenu;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setMostrandoAccesos(boolean mostrandoAccesos) {
        this.mostrandoAccesos = mostrandoAccesos;
    }

    public boolean hayLugarParaPaginas(){
        // True while another page fits under the cap.
        return (adaptadorPestanias.getCount() < numeroMaximoPagina);
    }

    public boolean hayPaginasExtra(){
        // True when any page besides the first exists.
        return (adaptadorPestanias.getCount() > 1);
    }

    /**
     * Shared editor that cambiarBoton reaches through gestor.getInicio() to save button choices.
     */
    public SharedPreferences.Editor getEditor() {
        return editor;
    }
}
