package cr.markroz.launcher.simple;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cr.markroz.launcher.simple.vistas.Vista;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void arrancar() {
        Arranque.instalar("Phone", "com.android.dialer", true);
        Arranque.instalar("Messages", "com.android.messaging", false);
        Arranque.instalar("Calculator", "com.android.calculator2", false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void parar() {
        controller.pause().stop().destroy();
    }

    private View vista(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void inicioMuestraPaginaPrincipalConRelojYDock() {
        ViewPager pestanias = (ViewPager) vista(R.id.pestanias);
        Vista principal = activity.gestor.getInicio().getVistaActual();
        assertEquals(1, pestanias.getAdapter().getCount());
        assertSame(pestanias, principal.getParent());
        assertNotNull(principal.findViewById(R.id.tiempo));
        assertTrue(vista(R.id.boton1).isShown());
        assertTrue(vista(R.id.boton2).isShown());
        assertTrue(vista(R.id.abrir_menu).isShown());
        assertEquals(View.GONE, vista(R.id.ventana_editor).getVisibility());
        assertEquals(View.GONE, vista(R.id.menu).getVisibility());
    }
}
