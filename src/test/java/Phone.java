import java.lang.reflect.Field;

import org.microemu.app.Headless;

// Test helper: starts AppControl in MicroEmulator's headless host and presses the phone's keys
public final class Phone {

   public interface Condition {
      boolean holds() throws Exception;
   }

   public static void start() throws Exception {
      Headless.main(new String[] {"--appclassloader", "system", "AppControl"});
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return screen() != null && screen().isShown();
         }
      }, 10000);
   }

   public static GameScreen screen() throws Exception {
      return (GameScreen)get(GameScreen.class, null, "screen");
   }

   public static void press(int key) throws Exception {
      screen().keyPressed(key);
      Thread.sleep(150);
      screen().keyReleased(key);
      Thread.sleep(150);
   }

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

   // The scene on top of GameScreen's stack
   public static Object top() throws Exception {
      Object[] stack = (Object[])get(GameScreen.class, null, "sceneStack");
      int size = ((Integer)get(GameScreen.class, null, "sceneStackSize")).intValue();
      return size == 0 ? null : stack[size - 1];
   }

   public static Object get(Object target, String name) throws Exception {
      return get(target.getClass(), target, name);
   }

   static Object get(Class type, Object target, String name) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
   }
}
