import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Pantalla principal del juego, maneja escenas y entrada
public final class GameScreen extends FullCanvas {

   private static GameScreen screen;//instancia estatica
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;// ancho mitad
   public static int centerY;// alto mitad

   private static boolean dirty;// bandera de repintado total

   private static GameScene[] sceneStack;// pila de escenas activas
   private static int sceneStackSize;// cantidad de escenas en pila

   private static Image backgroundImage;// imagen de fondo
   private static int backgroundLayer;// capa donde se dibuja el fondo

   // Inicializa la pantalla y la pila de escenas
   public static final void initialize() throws Exception {
      screen = new GameScreen();//instancia estatica
      // Half sizes use integer division. For example, width 175 gives centerX 87.
      centerX = (GameScreen.screenWidth = screen.getWidth()) / 2;// ancho
      centerY = (GameScreen.screenHeight = screen.getHeight()) / 2;// alto
      // At most 10 scenes. push does not check the size, so an 11th push throws
      // ArrayIndexOutOfBoundsException.
      sceneStack = new GameScene[10];//max 10 escenas apiladas
      sceneStackSize = 0;
      backgroundImage = null;
      dirty = true;// repintado inicial
   }

   // Muestra la pantalla en el display
   public static final void show() {
      Display.getDisplay(AppControl.instance).setCurrent(screen);
   }

   // Agrega una escena a la pila
   public static final void push(GameScene scene) {
      GameScreen.sceneStack[GameScreen.sceneStackSize++] = scene;
   }

   // Quita la escena superior de la pila
   public static final void pop() {
      // Only the count shrinks. The popped scene stays in the array until a later push overwrites
      // it.
      GameScreen.sceneStackSize--;
   }

   // Fuerza un repintado inmediato de la pantalla
   public static final void refresh() {
      GameScreen.screen.repaint();
      // serviceRepaints blocks until paint has run, so the new frame is done when this returns.
      GameScreen.screen.serviceRepaints();
   }

   // Al ocultarse la pantalla marca repintado total
   protected final void hideNotify() {
      GameScreen.dirty = true;
   }

   // Al mostrarse la pantalla
   protected final void showNotify() {
   }

   // Dibuja todas las escenas activas desde el fondo
   public final void paint(final Graphics g) {
      g.setClip(0, 0,  GameScreen.screenWidth,  GameScreen.screenHeight);
      // The background is drawn only when an image is set and the layer is 0. initialize leaves it
      // null.
      if (GameScreen.backgroundImage != null && GameScreen.backgroundLayer == 0) {
         g.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      for (int i = 0; i < GameScreen.sceneStackSize; ++i) {
         if (GameScreen.sceneStack[i].isActive())
            GameScreen.sceneStack[i].onPaint(g, GameScreen.dirty);
      }
      // Cleared after every scene has painted, so only the first paint after initialize or a hide
      // passes true.
      GameScreen.dirty = false;
   }

   // Envia la tecla a la escena activa superior
   public final void keyPressed(int action) {
      // Only the top scene gets keys, and only while it is active. Lower scenes still paint but
      // never receive input.
      if (GameScreen.sceneStackSize > 0 && GameScreen.sceneStack[GameScreen.sceneStackSize - 1].isActive())
         GameScreen.sceneStack[GameScreen.sceneStackSize - 1].onPress(mapKeyToAction(action), mapKeyToDirection(action));
   }

   // Libera la tecla en la escena activa
   public final void keyReleased(int action) {
      if (GameScreen.sceneStackSize > 0 && GameScreen.sceneStack[GameScreen.sceneStackSize - 1].isActive())
         GameScreen.sceneStack[GameScreen.sceneStackSize - 1].onRelease(mapKeyToAction(action), mapKeyToDirection(action));
   }

   // Convierte la tecla a una accion logica; teclas suaves, fuego, # , * y numericas se devuelven sin cambio
   private int mapKeyToAction(final int code) {
      // These raw codes pass through so scenes can match them directly. Other keys become UP,
      // LEFT, RIGHT or DOWN, or -1 if unmapped.
      switch (code) {
         case -7:
         case -6:
         case -5:
         case KEY_POUND:
         case KEY_STAR:
         case KEY_NUM0:
         case KEY_NUM1:
         case KEY_NUM2:
         case KEY_NUM3:
         case KEY_NUM4:
         case KEY_NUM5:
         case KEY_NUM6:
         case KEY_NUM7:
         case KEY_NUM8:
         case KEY_NUM9:
            return code;
         default:
            switch (this.getGameAction(code)) {
               case UP:
                  return UP;
               case LEFT:
                  return LEFT;
               case RIGHT:
                  return RIGHT;
               case DOWN:
                  return DOWN;
               default:
                  return -1;
            }
      }
   }

   // Convierte la tecla a una direccion (0-8) del cursor; # , * y 0 se devuelven sin cambio
   private int mapKeyToDirection(final int code) {
      // Keypad 2, 8, 4 and 6 give the same 0 to 3 as UP, DOWN, LEFT and RIGHT. Keys 1, 3, 7 and 9
      // give 4 to 7, and 5 and fire-type actions give 8.
      switch (code) {
         case KEY_POUND:
         case KEY_STAR:
         case KEY_NUM0:
            return code;
         case KEY_NUM1:
            return 4;
         case KEY_NUM2:
            return 0;
         case KEY_NUM3:
            return 5;
         case KEY_NUM4:
            return 2;
         case KEY_NUM5:
            return 8;
         case KEY_NUM6:
            return 3;
         case KEY_NUM7:
            return 6;
         case KEY_NUM8:
            return 1;
         case KEY_NUM9:
            return 7;
         default:
            switch (this.getGameAction(code)) {
               case UP:
                  return 0;
               case LEFT:
                  return 2;
               case RIGHT:
                  return 3;
               case DOWN:
                  return 1;
               case FIRE:
               case GAME_A:
               case GAME_B:
               case GAME_C:
               case GAME_D:
                  return 8;
               default:
                  // Unmapped keys fall back to the raw key code.
                  return code;
            }
      }
   }
}
