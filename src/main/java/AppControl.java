import javax.microedition.midlet.MIDlet;

// Punto de entrada de la aplicacion MIDlet
public class AppControl extends MIDlet implements Runnable {

	public static AppControl instance;// instancia estatica global

	private boolean firstStart = true;// bandera de primer arranque

	// Constructor, registra la instancia global
	public AppControl() {
		AppControl.instance = this;
	}

	// Inicia la aplicacion y arranca el menu
	public final void startApp() {
		try {
			// initialize runs only on the first start. A later startApp, after pauseApp, only
			// shows the existing screen again.
			if (firstStart) {
				GameScreen.initialize();
			}
			GameScreen.show();// muestra la pantalla del juego
			if (firstStart) {
				new Thread(this).start();// lanza el hilo principal
			}
		} catch (Exception ex) {
			notifyDestroyed();// termina la aplicacion si falla el arranque
		}
	}

	public final void pauseApp() {
	}

	// Libera la referencia del MIDlet
	public final void destroyApp(boolean unconditional) {
		instance = null;
	}

	// Hilo principal, muestra el menu
	public final void run() {
		// Cleared once the thread runs, so later startApp calls neither initialize again nor start
		// another thread.
		firstStart = false;
		try {
			MenuScreen menu = new MenuScreen();// crea el menu principal
			menu.run();
		} catch (Exception ex) {
			ex.printStackTrace();// imprime traza del error
		}
		// Reached whether the menu loop returns or throws, so the MIDlet always exits here.
		notifyDestroyed();// termina la aplicacion
	}
}
