import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Test helper: starts AppControl in MicroEmulator's headless host and presses the phone's keys
public final class Phone {

   /**
    * A check polled by waitFor. It may throw because checks read fields by reflection.
    */
   public interface Condition {
      boolean holds() throws Exception;
   }

   /**
    * Key codes handed to keyPressed. Digit, star and hash keys are passed as their characters.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   /**
    * The emulator starts only once per JVM. Later calls return at once because the screen already
    * exists, so tests share one running game.
    */
   public static void start() throws Exception {
      if (screen() != null) {
         return;
      }
      // The system class loader gives the game and the tests the same classes, so tests can read
      // and change the game's objects directly.
      Headless.main(new String[] {"--appclassloader", "system", "AppControl"});
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return screen() != null && screen().isShown();
         }
      }, 10000);
   }

   /**
    * GameScreen keeps the canvas in a static field named screen.
    */
   public static GameScreen screen() throws Exception {
      return (GameScreen)get(GameScreen.class, null, "screen");
   }

   // Paints the screen over a background colour and returns its 176x220 pixels
   public static int[] pixels(int background) throws Exception {
      Image image = Image.createImage(176, 220);
      Graphics g = image.getGraphics();
      g.setColor(background);
      g.fillRect(0, 0, 176, 220);
      screen().paint(g);
      int[] rgb = new int[176 * 220];
      image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
      return rgb;
   }

   public static void press(int key) throws Exception {
      // The waits of 150 ms after the press and after the release put each key in its own frames
      // of 70 ms.
      screen().keyPressed(key);
      Thread.sleep(150);
      screen().keyReleased(key);
      Thread.sleep(150);
   }

   /**
    * Polls every 20 ms. On timeout it returns false rather than failing, so the caller decides
    * whether to assert.
    */
   public static boolean waitFor(Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(20);
      }
      return true;
   }

   // Starts the game if needed and leaves the title screen: returns the MenuScreen, ready for keys
   public static Object menu() throws Exception {
      start();
      atMenu(5000);
      final Object menu = top();
      // Waits six menu frames so the menu is ready for keys.
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return top() == menu && number(menu, "frameTick") >= 6;
         }
      }, 10000);
      // The title screen takes a fire press before the menu entries show.
      if (((Boolean)get(menu, "inTitle")).booleanValue()) {
         press(FIRE);
         waitFor(new Condition() {
            public boolean holds() throws Exception {
               return number(menu, "frameTick") >= 6;
            }
         }, 5000);
      }
      return menu;
   }

   // Chooses "new game" (entry 1) or "continue" (entry 0), pages through the captions and closes the objective box
   public static GameScreen2 play(int entry) throws Exception {
      Object menu = menu();
      // Entry 0 is chosen only when continue is listed.
      choose(menu, entry);
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return top() instanceof GameScreen2;
         }
      }, 5000);
      GameScreen2 game = (GameScreen2)top();
      skipCaptions(game);
      return game;
   }

   // Saves level N in game.cfg, as the game does when it reaches it, and continues from the menu
   public static GameScreen2 playLevel(int level) throws Exception {
      Object menu = menu();
      saveLevel(level);
      continueListed(menu);
      return play(0);
   }

   // Waits until the menu lists "continue" (entry 0)
   public static boolean continueListed(final Object menu) throws Exception {
      return waitFor(new Condition() {
         public boolean holds() throws Exception {
            return number(menu, "firstMenuItem") == 0;
         }
      }, 3000);
   }

   // Writes level N into game.cfg in the store and leaves the index loaded
   public static void saveLevel(int level) throws Exception {
      SaveData.importData("mfs.bin", 1);
      SaveData.loadIndex();
      SaveData config = new SaveData("game.cfg");
      config.load();
      java.io.DataOutputStream out = config.openOutput();
      // Seven bytes: level, x and y as shorts, then one byte, the layout SaveDataTest reads back.
      out.writeShort(level);
      // A zero position, so where he starts comes from the level, not from the save.
      out.writeShort(0);
      out.writeShort(0);
      out.writeByte(0);
      config.save();
   }

   // Right soft key through the caption pages, then fire on the objective box once the level is loaded
   public static void skipCaptions(final GameScreen2 game) throws Exception {
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return game.showingCaption;
         }
      }, 5000);
      // One page per press, and each press takes 300 ms.
      while (game.showingCaption) {
         press(RIGHT_SOFT);
      }
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return Boolean.TRUE.equals(get(game, "showingObjective"));
         }
      }, 5000);
      // Fire is pressed only once the box is up, or the press would be lost.
      press(FIRE);
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return Boolean.TRUE.equals(get(game, "inputEnabled"));
         }
      }, 5000);
   }

   // Waits some frames of 70 ms
   public static void frames(int count) throws Exception {
      // A frame is taken as 70 ms. These are wall-clock waits, not counted game ticks.
      Thread.sleep(70L * count);
   }

   // Holds a key for some frames of 70 ms
   public static void hold(int key, int frames) throws Exception {
      screen().keyPressed(key);
      Thread.sleep(70L * frames);
      screen().keyReleased(key);
   }

   // Waits until the MenuScreen is back on top of the scenes
   public static boolean atMenu(long millis) throws Exception {
      return waitFor(new Condition() {
         public boolean holds() throws Exception {
            return top() instanceof MenuScreen;
         }
      }, millis);
   }

   // Moves the menu's arrow to an entry and chooses it
   public static void choose(Object menu, int entry) throws Exception {
      // Moves down only and relies on the menu wrapping, so the entry must be listed or this never
      // ends.
      while (number(menu, "menuIndex") != entry) {
         press(DOWN);
      }
      press(FIRE);
   }

   public static int number(Object target, String name) throws Exception {
      return ((Number)get(target, name)).intValue();
   }

   // The scene on top of GameScreen's stack
   public static Object top() throws Exception {
      // Scenes are a static array with a count. The top is the last filled slot, or null when the
      // count is 0.
      Object[] stack = (Object[])get(GameScreen.class, null, "sceneStack");
      int size = ((Integer)get(GameScreen.class, null, "sceneStackSize")).intValue();
      return size == 0 ? null : stack[size - 1];
   }

   public static Object get(Object target, String name) throws Exception {
      return get(target.getClass(), target, name);
   }

   /**
    * Reads a declared field even when it is private, and a null target reads a static one. Only
    * fields declared on the given type are found, not inherited ones.
    */
   static Object get(Class type, Object target, String name) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
   }
}
