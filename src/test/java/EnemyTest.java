import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest {

   @Test
   public void theTorchThrowerPatrolsSeesHimThrowsAndTheTorchHurtsAndBursts() throws Exception {
      GameScreen2 game = Phone.play(1);
      final Enemy enemy = game.enemies[0];
      int min = enemy.posX;
      int max = enemy.posX;
      // 160 frames of 70 ms, about eleven seconds, are long enough to see both ends of its route;
      // 660 is its west end.
      for (int i = 0; i < 160; i++) {// out of sight: walks its route
         Phone.frames(1);
         min = Math.min(min, enemy.posX);
         max = Math.max(max, enemy.posX);
      }
      assertEquals(660, min);
      assertTrue(max >= 780);

      // He stands on the floor at y 210 in its sight, which makes it throw.
      game.player.posX = 620;// on the floor, in front of it
      game.player.posY = 210;
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return enemy.torch.state == 1;
         }
      }, 10000));
      assertEquals(1, enemy.attackPhase);
      assertEquals(5, enemy.state);// runs off after the throw
      // From a full 20, the torch that hits him leaves 10.
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return enemy.torch.state != 1;
         }
      }, 5000));
      assertEquals(10, game.player.energy);
      assertEquals(2, enemy.torch.state);// the burst

      assertTrue(Phone.waitFor(new Phone.Condition() {// it runs off to the wall and turns
         public boolean holds() {
            return enemy.state == 6;
         }
      }, 5000));
      // Standing 70 pixels west of it puts him where the torch thrown west does not reach.
      game.player.posX = enemy.posX - 70;
      assertTrue(Phone.waitFor(new Phone.Condition() {// the next torch, thrown west, misses him
         public boolean holds() {
            return enemy.torch.state == 1 && enemy.torch.speed < 0;
         }
      }, 10000));
      // He is moved far off so the torch can end only on the wall.
      game.player.posX = 100;
      assertTrue(Phone.waitFor(new Phone.Condition() {// and bursts on the wall
         public boolean holds() {
            return enemy.torch.state == 2;
         }
      }, 5000));
      assertTrue(Phone.waitFor(new Phone.Condition() {// and ends there, as one thrown east does
         public boolean holds() {
            return enemy.torch.state == 0;
         }
      }, 2000));
   }
}
