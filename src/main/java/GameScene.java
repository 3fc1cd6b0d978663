import javax.microedition.lcdui.Graphics;

// Escena base del juego. Cada pantalla del videojuego extiende esta clase
public abstract class GameScene {

	protected boolean active;// true si esta en ejecucion

	// Empuja la escena a la pila de pantallas, ejecuta su logica y la quita al terminar
	public final void run() throws Exception {
		this.active = false;
		GameScreen.push(this);
		this.init();
		GameScreen.pop();
	}

	public final boolean isActive() {
		return this.active;
	}

	// Fuerza un repintado inmediato
	protected final void requestRepaint() {
		GameScreen.refresh();
	}

	// Logica de la escena, se ejecuta mientras esta en la pila
	protected abstract void init() throws Exception;

	// Dibuja la escena. dirty true indica que hay que limpiar toda la pantalla
	protected abstract void onPaint(Graphics g, boolean dirty);

	// presionar tecla
	protected abstract void onPress(int key, int direction);

	// soltar tecla
	protected abstract void onRelease(int key, int direction);
}
