import static org.junit.Assert.*;

import org.junit.Test;

public class PowersTest {

   private static void waitState(final PlayerSprite player, final int state) throws Exception {
      assertTrue("state " + state, Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return player.state == state;
         }
      }, 5000));
   }

   @Test
   public void powersCycleByLevelHoverUnseenCrawlUnderLowCeilingsFlyAndTurnBack() throws Exception {
      GameScreen2 london = Phone.playLevel(2);
      PlayerSprite player = london.player;
      // '#' cycles the power and wraps after the level's number of powers, and '*' uses the chosen
      // power.
      Phone.press('#');
      assertEquals(1, player.power);
      Phone.press('#');
      assertEquals(0, player.power);// two powers in level 2
      Phone.press('#');
      // That shooter is put out of play first so it cannot hurt him in the tunnel.
      london.enemies[2].state = 7;// the shooter beside the tunnel is out of play
      player.posX = 1020;
      Phone.press('*');
      waitState(player, 15);// crawling
      Phone.hold(Phone.RIGHT, 10);
      assertTrue(player.posX > 1050);// under the tunnel's ceiling
      assertEquals(210, player.posY);
      // With five left, the crawl soon ends. There is no room to stand under the ceiling, so he is
      // crushed and loses a life.
      player.timeLeft = 5;
      waitState(player, 21);// time ran out with no room to stand: crushed
      assertEquals(2, player.lives);

      Phone.press(Phone.RIGHT_SOFT);
      Phone.press('1');
      GameScreen2 castle = Phone.playLevel(3);
      player = castle.player;
      Phone.press('#');
      Phone.press('#');
      assertEquals(2, player.power);
      Phone.press('#');
      assertEquals(0, player.power);// three in level 3

      // While he hovers 60 pixels west of the enemy, its state stays below 2 and his energy stays
      // full.
      Enemy enemy = castle.enemies[0];
      player.posX = enemy.posX - 60;
      Phone.press('*');
      waitState(player, 17);// hovering
      Phone.frames(40);
      assertTrue(enemy.state < 2);// he is not seen
      assertEquals(20, player.energy);
      Phone.press(Phone.LEFT);// moving turns him back
      waitState(player, 0);

      player.posX = 200;
      // Power 0 was the hover. Two presses move to power 2, flying.
      Phone.press('#');
      Phone.press('#');
      Phone.press('*');
      waitState(player, 13);// flying
      int y = player.posY;
      Phone.hold(Phone.UP, 50);// up to the ceiling
      assertTrue(player.posY < y - 20);
      int x = player.posX;
      Phone.hold(Phone.LEFT, 6);
      assertTrue(player.posX < x - 20);
      int time = player.timeLeft;
      // Flying spends time, so timeLeft has dropped below the full 360.
      assertTrue(time < 360);
      player.timeLeft = 5;
      waitState(player, 0);// turned back
      Phone.frames(40);
      assertEquals(210, player.posY);// fell to the floor
   }
}
