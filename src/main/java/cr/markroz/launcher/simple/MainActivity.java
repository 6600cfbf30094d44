package cr.markroz.launcher.simple;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cr.markroz.launcher.simple.gestor.Gestor;

/**
 * The launcher's HOME activity: shows the main layout and joins the lifecycle to Gestor.
 */
public class MainActivity extends Activity {

    Gestor gestor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved state is restored: a shortcut picker rebuilt by the system would lack its Gestor.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        gestor = new Gestor(this);

        findViewById(R.id.abrir_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gestor.getMenu().mostrarOcultarMenu(true, true);
            }
        });
    }

    // A home screen does not finish on Back: after the fragments' back stack, it closes the drawer.
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate()) {
            gestor.getMenu().mostrarOcultarMenu(false, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        gestor.inicar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gestor.parar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == gestor.UNINSTALL_REQUEST_CODE) {
            gestor.getMenu().actulizarMenu();
        }
    }
}
