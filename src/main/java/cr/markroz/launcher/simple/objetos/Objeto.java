package cr.markroz.launcher.simple.objetos;

import android.graphics.drawable.Drawable;

public class Objeto implements Comparable<Objeto> {
        public CharSequence label;
        public CharSequence name;
        // Class name of the launcher activity, as a package can have several.
        public String actividad;
        public Drawable icon;
        public int flags = 0;

        @Override
        public String toString() {
            return label + "";
        }

        /**
         * Orders by label text, case-sensitive; a null label on either side throws
         * NullPointerException.
         */
        @Override
        public int compareTo(Objeto other) {
           return this.label.toString().compareTo(other.label.toString());
        }
    }
