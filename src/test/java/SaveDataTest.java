/*
 * Checks the save store end to end: importing mfs.bin creates it, game.cfg first reads back seven
 * default bytes, a rewritten record survives close and reopen, and a second import resets it.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SaveDataTest {

   /**
    * load must come before openInput; the test reads through this pair each time so it sees what
    * the store holds now.
    */
   private static DataInputStream read(SaveData record) throws Exception {
      record.load();
      return record.openInput();
   }

   @Test
   public void mfsImportsIntoTheStoreAndGameCfgIsWrittenAndReadBack() throws Exception {
      Phone.start();
      assertFalse(SaveData.hasSave());// no store yet
      SaveData.importData("mfs.bin", 1);
      assertTrue(SaveData.hasSave());
      SaveData.loadIndex();
      SaveData config = new SaveData("game.cfg");
      DataInputStream in = read(config);
      assertEquals(0, in.readShort());// level 0
      assertEquals(300, in.readShort());
      assertEquals(210, in.readShort());
      assertEquals(0, in.readByte());
      // Three shorts and a byte make 2+2+2+1 = 7, and -1 shows the stream ends there.
      assertEquals(-1, in.read());// exactly the 7 bytes of saveGame
      config.save();

      // Output is opened before read(config) reloads the record; the values read back below show
      // that writes made after that reload are what save() stores.
      DataOutputStream out = config.openOutput();
      read(config);
      out.writeShort(2);
      out.writeShort(123);
      out.writeShort(45);
      out.writeByte(1);
      config.save();
      // After close the index is no longer loaded, so the reads below go through loadIndex again.
      SaveData.close();

      SaveData.loadIndex();// reopened, as the menu does
      in = read(new SaveData("game.cfg"));
      assertEquals(2, in.readShort());
      assertEquals(123, in.readShort());
      assertEquals(45, in.readShort());
      assertEquals(1, in.readByte());

      SaveData.importData("mfs.bin", 1);// importing again resets the record in place
      SaveData.loadIndex();
      // A first short of 0, the default level, shows the saved 2 is gone.
      assertEquals(0, read(new SaveData("game.cfg")).readShort());
   }
}
