import javax.microedition.lcdui.Graphics;

// Llama del final: animacion que se dibuja con el desplazamiento de la camara
public final class Llama extends FrameAnimation {

   // Carga name.mbi y cicla sus frames desde firstFrame; facingRight usa los frames sin espejo (sin +100)
   protected Llama(final GameScreen2 viewport, final int posX, final int posY, final String name, final boolean facingRight, final int firstFrame) {
      try {
         this.sheet = new SpriteSheet(name + ".mbi");
         this.posX = posX;
         this.posY = posY;
         this.viewport = viewport;
         final short[] sequence = new short[this.sheet.getFrameCount() - firstFrame];
         for (int i = 0; i < sequence.length; ++i) {
            sequence[i] = (short)(firstFrame + i + (facingRight ? 0 : 100));
         }
         this.setFrames(sequence);
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   // Avanza la animacion
   protected final void update() {
      this.advance();
   }

   // Dibuja el frame actual restando la camara
   protected final void draw(final Graphics g) {
      this.draw(g, this.posX - this.viewport.cameraX, this.posY - this.viewport.cameraY, 3);
   }

   // Libera la memoria del sprite
   protected final void release() {
      if (this.sheet != null) {
         this.sheet.release();
      }
   }

   protected int posX;// posicion x en el mapa
   protected int posY;// posicion y en el mapa
   private GameScreen2 viewport;// referencia a la vista y camara
}
