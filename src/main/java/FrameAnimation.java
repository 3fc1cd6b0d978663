import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Reproduce una secuencia de frames de sprite
public class FrameAnimation {
   protected int frame;// indice del frame actual dentro del array
   protected int currentFrame;// id del frame a dibujar
   protected short[] frames;// secuencia de frames a ciclar
   protected boolean finished;// true si termino la vuelta
   public SpriteSheet sheet;// hoja de sprites usada

   // Constructor de la animacion por defecto
   public FrameAnimation() {
      try {
         this.frames = null;
         this.frame = 0;
      }
      catch (Exception ex) {

      }
   }

   // Avanza al siguiente frame. Si llego al final reinicia el ciclo y marca finished
   public final void advance() {
      ++this.frame;// Incrementar primero el frame
      // After the last frame has been shown, the next call restarts at index 0. Example: with 3
      // frames the indices go 0, 1, 2 (finished), 0.
      if (this.finished) {
         this.frame = 0;// reiniciar si ya termino
         this.finished = false;// limpiar bandera
      }
      if (this.frame > this.frames.length - 1) {
         --this.frame;// asegurar no pasarse
      }
      if (this.frame == this.frames.length - 1) {
         this.finished = true;// marcar si es el ultimo frame
      }
      this.currentFrame = this.frames[this.frame];// actualizar id
   }

   // Asigna una nueva secuencia de frames
   public final void setFrames(final short[] frames) {
      // Passing the same array again keeps the current position. Only a different array restarts
      // at 0.
      if (this.frames == null || this.frames != frames) {
         this.frames = frames;
         this.frame = 0;
         // A one-frame sequence counts as finished at once.
         if (this.frame == this.frames.length - 1) {
            this.finished = true;
         }
         else {
            this.finished = false;
         }
         this.currentFrame = this.frames[this.frame];
      }
   }

   // Dibuja el frame actual. Si la id es mayor a 99 lo espeja horizontalmente
   public final void draw(final Graphics g, final int screenX, final int screenY, final int anchor) {
      try {
         int flags = 0;// volteo normal
         int id = this.currentFrame;// la id guardada no se toca
         // Ids above 99 mean mirrored, so 103 draws frame 3 flipped.
         if (id > 99) {
            id -= 100;
            flags = Sprite.TRANS_MIRROR;// espejo horizontal
         }
         // The anchor argument is not used. Frames are always anchored bottom-centre.
         this.sheet.drawFrame(g, id, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER, flags);
      }
      catch (Exception ex) {

      }
   }
}
