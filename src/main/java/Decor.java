import javax.microedition.lcdui.Graphics;

// Decoracion visual que se dibuja con el desplazamiento de la camara
public final class Decor {

	// Carga el sprite de la decoracion. viewport es la vista activa, posX y posY la posicion en el mapa, name el nombre del archivo .mbi sin extension
	protected Decor(final GameScreen2 viewport, final int posX, final int posY, final String name) {
		// If loading fails, the exception is only printed and sheet and viewport stay null. draw
		// then fails inside its own catch.
		try {
			this.sheet = new SpriteSheet(name + ".mbi");// cargar sprite .mbi
			this.posX = posX;// posicion x en el mapa
			this.posY = posY;// posicion y en el mapa
			this.viewport = viewport;// referencia a la camara
		}
		catch (Exception ex) {
			ex.printStackTrace();// fallo al crear el sprite
		}
	}

	// Libera la memoria del sprite
	protected final void release() {
		if (this.sheet != null) {
			this.sheet.release();
		}
	}

	// Dibuja la decoracion con offset de camara
	protected final void draw(final Graphics g) {
		try {
			// Frame 0 is centred on the map position minus the camera. For example, posX 100 with
			// cameraX 40 draws at screen x 60.
			this.sheet.drawFrame(g, 0, this.posX - this.viewport.cameraX, this.posY - this.viewport.cameraY, Graphics.HCENTER | Graphics.VCENTER, 0);// resta la camara para scroll
		}
		catch (Exception ex) {
			ex.printStackTrace();// falla en el dibujo
		}
	}

	
	private SpriteSheet sheet;// sprite de la decoracion
	protected int posX;// posicion x en el mapa
	protected int posY;// posicion y en el mapa
	private GameScreen2 viewport;// referencia a la vista y camara
}
