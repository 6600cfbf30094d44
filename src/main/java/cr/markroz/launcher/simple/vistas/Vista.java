/*
 * Provides a RelativeLayout that can be dragged by touch. On touch-down the caller records the
 * grab offset with set_xYDelta. On each move it calls the four-argument setLocalizacion, which
 * subtracts that offset and clamps the resulting margins, either to the parent set by setPadre or,
 * when none is set, to the Gestor's screen size. The three-argument overload places the view at
 * exact margins. The enFrameLayout flag picks which LayoutParams type is cast, and noMover
 * disables clamped dragging.
 */
package cr.markroz.launcher.simple.vistas;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cr.markroz.launcher.simple.gestor.Gestor;

public class Vista extends RelativeLayout {

    /**
     * Distance from the touch point to the left margin at touch-down. It is subtracted from later
     * touch points so the view does not jump to the finger.
     */
    private int _xDelta;
    private int _yDelta;
    /**
     * When true, the clamped setLocalizacion returns without change. The exact-placement overload
     * ignores this flag.
     */
    private boolean noMover = false;
    /**
     * Chooses the bounds used for clamping: this parent's measured size, or the Gestor screen size
     * when it is null.
     */
    private ViewGroup padre = null;

    public Vista(Context context) {
        super(context);
    }

    public Vista(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Vista(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int get_xDelta() {
        return _xDelta;
    }

    public void set_xDelta(int _xDelta) {
        this._xDelta = _xDelta;
    }

    /**
     * enFrameLayout must match the parent's type (FrameLayout params if true, RelativeLayout
     * otherwise) or the cast fails. Example: touch at X=300 with leftMargin 120 gives _xDelta 180.
     */
    public void set_xYDelta(int X, int Y, boolean enFrameLayout) {
        if (!enFrameLayout) {
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
            this._xDelta = X - lParams.leftMargin;
            this._yDelta = Y - lParams.topMargin;
        } else {
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) this.getLayoutParams();
            this._xDelta = X - lParams.leftMargin;
            this._yDelta = Y - lParams.topMargin;
        }

    }

    public int get_yDelta() {
        return _yDelta;
    }

    public void set_yDelta(int _yDelta) {
        this._yDelta = _yDelta;
    }

    /**
     * Converts by dividing by screen density and truncating, e.g. 300 px at density 2.0 gives 150,
     * and 301 px also gives 150.
     */
    public static int dpFromPx(Context context, int pixels) {
        DisplayMetrics elDisplayMetrics = context.getResources().getDisplayMetrics();
        return (int) (pixels / elDisplayMetrics.density);
    }

    /**
     * Branch order matters: the far-edge limit is tested before the near-edge floor, so the far
     * edge wins when the view does not fit.
     */
    public void setLocalizacion(int x,int y, boolean enFrameLayout,Gestor gestor){

        if (!noMover) {

            if (!enFrameLayout) {

                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

                // Without a parent, the view is pinned 5 px short of the screen's right edge.
                if (padre == null && ((x - this.get_xDelta()) + lParams.width) > gestor.getTamanio().x) {
                    lParams.leftMargin = gestor.getTamanio().x - (lParams.width + 5);
                } else if ( padre != null && ( (x - this.get_xDelta()) + this.getWidth()) > padre.getWidth()) {
                    lParams.leftMargin = padre.getWidth() - this.getWidth();
                } else if ((x - this.get_xDelta()) < 0) {
                    lParams.leftMargin = 0;
                } else {
                    lParams.leftMargin = x - this.get_xDelta();
                }

                // Without a parent, the bottom limit is the screen height less 50 px. Example:
                // height 1920 and lParams.height 300 give at most topMargin 1570.
                if (padre == null && ((y - this.get_yDelta()) + lParams.height) > gestor.getTamanio().y - 50) {
                    lParams.topMargin = gestor.getTamanio().y - (lParams.height + 50);
                } else if ( padre != null && ( (y - this.get_yDelta()) + this.getHeight()) > padre.getHeight() ){
                    lParams.topMargin = padre.getHeight() - this.getHeight();
                }else if ((y - this.get_yDelta()) < 50) {
                    lParams.topMargin = 50;
                } else {
                    lParams.topMargin = y - this.get_yDelta();
                }
                // Reapplying the params is what requests a new layout with the changed margins.
                this.setLayoutParams(lParams);

            } else {

                // Same clamping rules as the RelativeLayout branch, for views placed in a
                // FrameLayout.
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) this.getLayoutParams();

                if (padre == null && ((x - this.get_xDelta()) + lParams.width) > gestor.getTamanio().x) {
                    lParams.leftMargin = gestor.getTamanio().x - (lParams.width + 5);
                } else if ( padre != null && ( (x - this.get_xDelta()) + this.getWidth()) > padre.getWidth()) {
                    lParams.leftMargin = padre.getWidth() - this.getWidth();
                } else if ((x - this.get_xDelta()) < 0) {
                    lParams.leftMargin = 0;
                } else {
                    lParams.leftMargin = x - this.get_xDelta();
                }

                if (padre == null && ((y - this.get_yDelta()) + lParams.height) > gestor.getTamanio().y - 50) {
                    lParams.topMargin = gestor.getTamanio().y - (lParams.height + 50);
                } else if ( padre != null && ( (y - this.get_yDelta()) + this.getHeight()) > padre.getHeight() ){
                    lParams.topMargin = padre.getHeight() - this.getHeight();
                }else if ((y - this.get_yDelta()) < 50) {
                    lParams.topMargin = 50;
                } else {
                    lParams.topMargin = y - this.get_yDelta();
                }
                this.setLayoutParams(lParams);
            }
        }
    }

    /**
     * Sets the margins exactly as given, with no offset, clamping or noMover check. It is suited
     * to restoring a saved position.
     */
    public void setLocalizacion(int x,int y,  boolean enFrameLayout){
            if( ! enFrameLayout ){
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
                lParams.leftMargin = x ;
                lParams.topMargin = y ;
                this.setLayoutParams(lParams);
            }else{
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) this.getLayoutParams();
                lParams.leftMargin = x ;
                lParams.topMargin = y  ;
                this.setLayoutParams(lParams);
            }

    }

    public void setNoMover(boolean noMover) {
        this.noMover = noMover;
    }

    public void setPadre(ViewGroup padre) {
        this.padre = padre;
    }
}
