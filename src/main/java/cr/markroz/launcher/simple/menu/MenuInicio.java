/*
 * Shows the home screen's options menu as a movable dialog at a given point, kept on screen. Its
 * buttons close the menu, turn on item-moving mode or open a wallpaper chooser. Callers must call
 * setGestor before it is shown, because onCreateView reads gestor for the screen size and labels.
 * Each action ends in ocultar, which dismisses the dialog and clears the home panel's menu flag.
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
import android.widget.Button;
import android.widget.FrameLayout;

import cr.markroz.launcher.simple.R;
import cr.markroz.launcher.simple.gestor.Gestor;
import cr.markroz.launcher.simple.vistas.Vista;

@SuppressLint("ValidFragment")
public class MenuInicio extends DialogFragment {
    private Gestor gestor;
    private int x = 50;
    private int y = 100;

    public void setPosicion(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Vista view = (Vista) inflater.inflate(R.layout.menu_inicio, container, false);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Keep the menu inside the screen
        if((this.x+params.width)>gestor.getTamanio().x){
            this.x=gestor.getTamanio().x-(params.width+10);
        }
        if((this.y+params.height)>gestor.getTamanio().y){
            this.y=gestor.getTamanio().y-(params.height+10);
        }
        params.topMargin = this.y;
        params.leftMargin = this.x;
        view.setLayoutParams(params);

        Button cerrar = (Button) view.findViewById(R.id.cerrar);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ocultar();
            }
        });

        Button moverItems = (Button) view.findViewById(R.id.mover_items);
        moverItems.setText(gestor.getIdioma().mover_items);
        moverItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Move mode is turned on only when gestor is set; without it the click does
                // nothing, not even closing the menu.
                if (gestor != null) {
                    gestor.setMoverItems(true);
                    ocultar();
                }
            }
        });

        Button cambiarFondo = (Button) view.findViewById(R.id.cambioFondo);
        cambiarFondo.setText(gestor.getIdioma().cambiar_fondo);
        cambiarFondo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
                // Lets the user pick any app that handles ACTION_SET_WALLPAPER.
                gestor.getInicio().getActivity().startActivity(Intent.createChooser(intent, "Select Wallpaper"));
                ocultar();
            }
        });


        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                Vista vistas = (Vista) view;
                // Drag handling: a press records the start point and each move repositions the
                // panel through Vista, while second-finger events are ignored.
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
                return true;
            }

        });

        return view;
    }

    /**
     * Dismisses the dialog, then tells the home panel the menu is no longer showing; without
     * gestor it only dismisses.
     */
    private void ocultar() {
        dismiss();
        if (gestor != null)
            gestor.getInicio().setMostrandoMenu(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialogo = super.onCreateDialog(savedInstanceState);
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialogo;
    }

    public void setGestor(Gestor gestor) {
        this.gestor = gestor;
    }
}
