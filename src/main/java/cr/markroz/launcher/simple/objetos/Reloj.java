/*
 * Shows a movable clock (time, AM/PM marker and date) inside a launcher screen and keeps it up to
 * date. The constructor inflates the layout into a Vista, adds it to the given parent and puts it
 * at the margins saved in shared preferences. A Timer posts a text refresh to the UI thread.
 * Touching the view either opens the system alarms screen or, while the Gestor is in move mode,
 * drags the view through Vista.setLocalizacion and saves its new margins after each move.
 */
package cr.markroz.launcher.simple.objetos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.provider.AlarmClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cr.markroz.launcher.simple.R;
import cr.markroz.launcher.simple.gestor.Gestor;
import cr.markroz.launcher.simple.vistas.Vista;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Reloj {
	RelativeLayout tiempos;
	private TextView tiempo, meridiano,fecha;
	private SimpleDateFormat simpleTimeFormat;
	private SimpleDateFormat simpleMeridianoFormat;
	private SimpleDateFormat simpleDateFormat;
	private final Activity activity;
	private View padre;
	private Calendar calendar;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private boolean clickLargo = false;
	private long tiempoAnterior = 0;
	private int conteoTiempo = 0;
	private final Vista view;

	@SuppressLint("ClickableViewAccessibility")
	public Reloj(final Activity activity, final ViewGroup padre, final Gestor gestor) {
		this.activity = activity;
		this.padre = padre;
		// This preferences file holds only the clock's saved left and top margins under the keys
		// "x" and "y".
		preferences = activity.getSharedPreferences("relog_markroz", Context.MODE_PRIVATE);
		editor = preferences.edit();

		view = (Vista) LayoutInflater.from(activity).inflate(R.layout.relog, null);
		Typeface myFont = Typeface.createFromAsset(activity.getAssets(), "fuente/Blogger Sans.ttf");
		tiempo = (TextView) view.findViewById(R.id.tiempo);
		tiempo.setTypeface(myFont);
		meridiano = (TextView) view.findViewById(R.id.tiempo2);
		meridiano.setTypeface(myFont);
		fecha = (TextView) view.findViewById(R.id.tiempo3);
		fecha.setTypeface(myFont);

		// "hh" is the 12-hour clock, so the AM/PM part is shown separately through the "a" pattern
		// in the meridiano field.
		simpleTimeFormat = new SimpleDateFormat("hh:mm");
		simpleMeridianoFormat = new SimpleDateFormat("a");
		simpleDateFormat = new SimpleDateFormat("EEE, d MMM, y");

		final Timer timer = new Timer();
		// Starts at once and then runs every 10 ms on the timer thread; the text changes are
		// posted to the UI thread because views may only be changed there. Once the activity is
		// destroyed the timer ends, so its thread lets go of the activity and its views.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (activity.isDestroyed()) {
					timer.cancel();
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A new Calendar is taken on each tick so the three fields are formatted
						// from the same current instant.
						Reloj.this.calendar = Calendar.getInstance();
						Reloj.this.tiempo.setText(simpleTimeFormat.format(calendar.getTime()));
						Reloj.this.meridiano.setText(simpleMeridianoFormat.format(calendar.getTime()));
						Reloj.this.fecha.setText(simpleDateFormat.format(calendar.getTime()));
					}
				});
			}
		}, 0, 10);

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				Vista vista = (Vista)view ;
				// Masking strips the pointer-index bits, so secondary-pointer events still compare
				// against the base action constants.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_DOWN:
						// Stores the finger's offset from the current margins so a later drag
						// keeps the grab point under the finger.
						vista.set_xYDelta(X, Y, false);
						// In move mode a tap must only start a drag, so the alarms screen is not
						// opened.
						if (!gestor.isMoverItems()) {
							alarmas();
						}
						break;

					case MotionEvent.ACTION_MOVE:
						if (gestor.isMoverItems()){
							// Because setPadre ran in the constructor, this clamping overload
							// keeps the clock inside padre's bounds.
							vista.setLocalizacion(X, Y, false, gestor);
							clickLargo = true;
							// The position is saved on every move event, since no ACTION_UP case
							// exists to save it at the end of the drag.
							guardarPosicion();
						}
						break;
				}
				padre.invalidate();
				// Consuming ACTION_DOWN is what lets the following ACTION_MOVE events reach this
				// listener.
				return true;
			}
		});
		// With no saved value the clock starts at 20, 10. These margins are applied unclamped, so
		// a top of 10 is kept even though dragging never goes above 50.
		final int x = preferences.getInt("x", 20);
		final int y = preferences.getInt("y", 10);
		view.setPadre(padre);
		padre.addView(view);

        // Initial position
        view.setLocalizacion(x, y, false);
        padre.invalidate();
	}

	/**
	 * Any failure to start the activity, such as no app handling ACTION_SHOW_ALARMS, is printed
	 * and otherwise ignored.
	 */
	public void alarmas() {
		try {
			Intent alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
			activity.startActivity(alarmIntent);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public void guardarPosicion(){
		// Reads back the margins written by setLocalizacion. The cast only holds while padre hands
		// out RelativeLayout.LayoutParams.
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.view.getLayoutParams();
		editor.putInt("x", lParams.leftMargin);
		editor.putInt("y", lParams.topMargin);
		editor.apply();
		editor.commit();
	}
}
