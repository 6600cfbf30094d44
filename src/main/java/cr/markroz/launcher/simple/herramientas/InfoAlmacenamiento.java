/*
 * Polls storage usage on a background thread and pushes formatted figures to the Menu. About every
 * five seconds the loop rescans /storage, keeping internal storage in slot 0 and the other volumes
 * after it. It then formats used and total space as KB, MB or GB strings, once for internal
 * storage and once for the sum of the rest. Those strings are parsed back into KB to work out
 * percentages, and all six values go to Menu.setInfoAlmacenamiento. iniciar and parar start and
 * stop the loop, and the getters return the latest strings.
 */
package cr.markroz.launcher.simple.herramientas;

import android.os.Environment;
import android.util.Log;

import cr.markroz.launcher.simple.menu.Menu;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class InfoAlmacenamiento implements Runnable {

    /**
     * Slot 0 is always internal storage and later slots are the other volumes found; rebuilt by
     * each call to buscarAlmacenamientos.
     */
    private File[] listaArchivos;

    /**
     * Number of volumes besides internal storage, equal to listaArchivos.length - 1 after a scan.
     */
    private int cantidaSD = 0;

    private String tamanioMaxInterna = "0";
    private String tamanioMaxExterna = "0";

    private String tamanioInterna = "0";
    private String tamanioExterna = "0";

    private long tiempoAntetior = 0;

    private Menu menu;

    private int porcientoInterna = 0, porcientoExterna = 0;

    /**
     * volatile so that the loop thread sees the false written by parar and leaves its loop.
     */
    private volatile boolean corriendo = false;

    private Thread actualizar;

    /**
     * Milliseconds slept since the last refresh, counted up in steps of 100.
     */
    private int contador = 0;

    public InfoAlmacenamiento(Menu menu) {
        this.menu = menu;
        actualizar = new Thread(this);

    }

    // Collects the internal storage followed by every other non-empty volume under /storage
    public void buscarAlmacenamientos() {

        File storage = new File("/storage");
        File[] archivos = storage.listFiles();
        List<File> list = new ArrayList<>();

        File interna = new File(Environment.getExternalStorageDirectory().getPath());

        for (int i = 0; i < archivos.length; i++) {
            if (archivos[i] != null
                    && archivos[i].isDirectory()
                    && archivos[i].listFiles() != null
                    && archivos[i].listFiles().length > 0) {
                // A volume whose top-level entry count differs from internal storage's is kept.
                // With an equal count it is kept only if both its name and length() differ, which
                // filters out other paths that show the same internal storage.
                if (archivos[i].listFiles().length != interna.listFiles().length) {
                    list.add(archivos[i]);
                } else if (!archivos[i].getName().equals(interna.getName())
                        && archivos[i].length() != interna.length()) {
                    list.add(archivos[i]);
                }
            }

        }
        cantidaSD = list.size();
        // Rebuilt on every scan, so a removed volume drops out; with no extra volumes the array
        // has length 1.
        listaArchivos = new File[list.size() + 1];
        listaArchivos[0] = new File(Environment.getExternalStorageDirectory().getPath());


        for (int i = 0; i < list.size(); i++) {
            listaArchivos[i + 1] = list.get(i);
        }

    }

    public void iniciar() {
        // parar nulls the thread so that a restart gets a new one. A Thread can be started only
        // once, so each iniciar must follow construction or a parar.
        if (actualizar == null) {
            actualizar = new Thread(this);
        }
        corriendo = true;
        actualizar.start();
    }

    public void parar() {
        try {
            corriendo = false;
            if (actualizar != null) {
                // Waits for the loop to finish its current sleep, and any refresh in progress, so
                // no update reaches Menu after parar returns.
                actualizar.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        actualizar = null;
    }

    public int getCantidaSD() {
        return cantidaSD;
    }

    public String getTamanioMaxInterna() {
        return tamanioMaxInterna;
    }

    public String getTamanioMaxExterna() {
        return tamanioMaxExterna;
    }

    public String getTamanioInterna() {
        return tamanioInterna;
    }

    public String getTamanioExterna() {
        return tamanioExterna;
    }

    @Override
    public void run() {
        while (corriendo) {
            // contador starts at 0, so the first refresh comes after 50 sleeps of 100 ms, about
            // five seconds, and later ones every five seconds plus the time a refresh takes.
            if (contador >= 5000) {
                contador = 0;
                buscarAlmacenamientos();
                tamanioInterna = tamanioUsado(listaArchivos[0]);
                tamanioMaxInterna = formatoTamanio(listaArchivos[0].getTotalSpace());
                // Starting at index 1 skips internal storage so that only the other volumes are
                // summed; with none the result is "0 KB".
                tamanioMaxExterna = tamanioTotalDesde(listaArchivos, 1);
                tamanioExterna = tamanioUsadoDesde(listaArchivos, 1);
                // Percentages need plain numbers, so the strings are turned back into KB, which
                // also puts sizes in different units on one scale.
                porcientoInterna = porcentaje(tamanioEnKB(tamanioInterna), tamanioEnKB(tamanioMaxInterna));
                porcientoExterna = porcentaje(tamanioEnKB(tamanioExterna), tamanioEnKB(tamanioMaxExterna));
                menu.setInfoAlmacenamiento(tamanioMaxInterna, tamanioInterna, porcientoInterna, tamanioMaxExterna, tamanioExterna, porcientoExterna);
            }
            try {
                contador += 100;
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Divides by 1024 to get KB, then again while the value is above 1024, up to GB, with at most
     * two decimals in the default locale. Example: 1,610,612,736 bytes is 1,572,864 KB, then 1536
     * MB, then 1.5 GB. Exactly 1024 KB stays in KB because the test is strictly greater.
     */
    public String formatoTamanio(long tamanio) {
        String string;
        double lenght = (double) tamanio / 1024;
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);

        if (lenght > 1024) {
            lenght = lenght / 1024;
            string = decimalFormat.format(lenght) + " MB";
            if (lenght > 1024) {
                lenght = lenght / 1024;
                string = decimalFormat.format(lenght) + " GB";
            }
        } else {
            string = decimalFormat.format(lenght) + " KB";
        }
        return string;
    }

    // Parses a size formatted in this locale, such as "1,234.5 MB", into KB, so that sizes in
    // different units compare
    public double tamanioEnKB(String string) {
        String[] texto = string.split(" ");
        String numero = texto[0];
        Log.e("few", numero);

        try {
            // Parsing uses the default locale, the same one the strings were formatted with.
            // Example: "1.5 GB" gives 1.5 × 1,048,576 = 1,572,864 KB, and a KB value is returned
            // unchanged.
            double kb = new DecimalFormat().parse(numero).doubleValue();
            if (string.endsWith(" GB")) {
                kb *= 1024 * 1024;
            } else if (string.endsWith(" MB")) {
                kb *= 1024;
            }
            return kb;
        } catch (NullPointerException | ParseException e) {
            // A number that cannot be parsed yields 0 rather than an exception.
            return 0;
        }
    }

    /**
     * Used space is total minus free, in the same units as formatoTamanio.
     */
    public String tamanioUsado(File archivo) {
        double tamanio = (archivo.getTotalSpace() - archivo.getFreeSpace());
        tamanio /= 1024;
        String texto;
        DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(2);

        if (tamanio > 1024) {
            tamanio /= 1024;
            texto = f.format(tamanio) + " MB";
            if (tamanio > 1024) {
                tamanio /= 1024;
                texto = f.format(tamanio) + " GB";
            }
        } else {
            texto = f.format(tamanio) + " KB";
        }
        return texto;
    }

    public String tamanioUsadoDesde(File[] lista, int index) {
        long tamaño = 0;
        double tamanio = 0;
        String texto;
        for (int i = index; i < lista.length; i++) {
            // Used bytes of each volume from index to the end are summed as a long before the
            // division to KB.
            tamaño += (lista[i].getTotalSpace() - lista[i].getFreeSpace());
        }
        tamanio = tamaño;
        tamanio /= 1024;
        DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(2);

        if (tamanio > 1024) {
            tamanio /= 1024;
            texto = f.format(tamanio) + " MB";
            if (tamanio > 1024) {
                tamanio /= 1024;
                texto = f.format(tamanio) + " GB";
            }
        } else {
            texto = f.format(tamanio) + " KB";
        }


        return texto;
    }

    public String tamanioTotalDesde(File[] lista, int index) {
        long tamaño = 0;
        double tamanio = 0;
        String texto;
        for (int i = index; i < lista.length; i++) {
            // Same summing as tamanioUsadoDesde, but over total space rather than used space.
            tamaño += (lista[i].getTotalSpace());
        }
        tamanio = tamaño;
        tamanio /= 1024;
        DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(2);

        if (tamanio > 1024) {
            tamanio /= 1024;
            texto = f.format(tamanio) + " MB";
            if (tamanio > 1024) {
                tamanio /= 1024;
                texto = f.format(tamanio) + " GB";
            }
        } else {
            texto = f.format(tamanio) + " KB";
        }

        return texto;
    }

    public int porcentaje(double num1, double num2) {
        // Scales the ratio to a percentage and truncates it, so 40 of 64 gives 62. If both are 0,
        // 0.0/0.0 is NaN and the int cast gives 0.
        return (int) (num1 / num2 * 100);
    }


}
