/*
 * Shows the drawer's apps in a movable dialog so the user can assign one of them to a home-screen
 * shortcut slot. Before showing it, callers set gestor, the target ImageView and the slot index:
 * onCreateView uses gestor right away, and a pick uses the ImageView. A pick gives the ImageView
 * the app's icon and a click handler, saves the package name under "boton1" or "boton2", clears
 * the home panel's showing flag and dismisses the dialog. Dragging the panel passes raw touch
 * coordinates to Vista.
 */
package cr.markroz.launcher.simple.menu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import cr.markroz.launcher.simple.R;
import cr.markroz.launcher.simple.gestor.Gestor;
import cr.markroz.launcher.simple.objetos.Objeto;
import cr.markroz.launcher.simple.vistas.Vista;

public class MenuApps extends DialogFragment {
    private Gestor gestor;
    private ImageView imageView;
    /**
     * Slot selector: 1 writes "boton1", and any other value, including the default 0, writes
     * "boton2".
     */
    private int indice = 0;
    private int x = 50;
    private int y = 100;

    public void setPosicion(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Vista view = (Vista) inflater.inflate(R.layout.selec_app_layout, container, false);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Places the panel's bottom edge at y. A fixed layout height of 400 with y 900 gives a top
        // margin of 500, so the panel sits above the point.
        params.topMargin = this.y - params.height;
        params.leftMargin = this.x;
        view.setLayoutParams(params);
        view.setNoMover(true);
        Button cerrar = (Button) view.findViewById(R.id.cerrar);

        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                gestor.getInicio().setMostrandoAccesos(false);
            }
        });
        ListView lista = (ListView) view.findViewById(R.id.lista_app);

        // Reuses the drawer's adapter, so list positions index gestor.getMenu().getApps().
        lista.setAdapter(gestor.getMenu().getAdapter());

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Objeto objeto = gestor.getMenu().getApps().get(position);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shortcut does nothing while items are being moved, nor once its app
                        // is gone. Labels "phone" or "teléfono" open the dialer.
                        if (!gestor.isMoverItems()) {
                            // Only while items are not being moved does a click act. A label of
                            // "phone" or "teléfono" opens the dialer; any other label launches its
                            // package.
                            if (!objeto.label.toString().toLowerCase().equals("phone") && !objeto.label.toString().toLowerCase().equals("teléfono")) {
                                // Launches the package's default launch activity, not the activity
                                // the entry was loaded from. A null intent, for example once the
                                // package is gone, launches nothing.
                                Intent launchIntent = gestor.getMenu().getPackageManager().getLaunchIntentForPackage(objeto.name.toString());
                                if (launchIntent != null)
                                    gestor.getInicio().getActivity().startActivity(launchIntent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                gestor.getInicio().getActivity().startActivity(intent);
                            }
                        }
                    }
                });
                imageView.setImageDrawable(objeto.icon);
                if (indice == 1) {
                    // Only the package name is kept under the slot key; apply and commit are both
                    // called on the editor.
                    gestor.getInicio().getEditor().putString("boton1", objeto.name.toString());
                    gestor.getInicio().getEditor().apply();
                    gestor.getInicio().getEditor().commit();
                } else {
                    gestor.getInicio().getEditor().putString("boton2", objeto.name.toString());
                    gestor.getInicio().getEditor().apply();
                    gestor.getInicio().getEditor().commit();
                }

                gestor.getInicio().setMostrandoAccesos(false);
                dismiss();
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                Vista vistas = (Vista) view;
                // Masking drops the pointer index, so second-finger events match POINTER_DOWN and
                // POINTER_UP and are ignored.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        vistas.set_xYDelta(X, Y, true);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        vistas.setLocalizacion(X, Y, true, gestor);
                        break;
                }
                view.invalidate();
                container.invalidate();
                // Returning true consumes every touch on the panel.
                return true;
            }

        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialogo = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the dialog gets its content.
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialogo;
    }

    public void setGestor(Gestor gestor) {
        this.gestor = gestor;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setIndice(int indice) {
        this.indice = indice;
    }
}
