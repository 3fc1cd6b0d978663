import javax.microedition.lcdui.Graphics;

// Elemento activable que escribe una fila o columna de tiles en el mapa.
public final class Creature {
   // Carga el sprite y toma los codigos de tile segun el nivel del mundo
   protected Creature(final GameScreen2 world, final int bodyX, final int bodyY, final int headX, final int headY, final String spritePath, final int mode, final boolean retracted, final int stackCount) {
      this.frameIds = new short[] { 0, 1, 2, 3 };// mapeo de frames del sprite
      try {
         this.sprite = new SpriteSheet(spritePath);
         this.baseX = bodyX;
         this.baseY = bodyY;
         this.cellX = headX;
         this.cellY = headY;
         // Modes above 2 keep the same layout and add a one-time save on the first toggle. Mode 3
         // becomes 1 (vertical) and 4 becomes 2 (horizontal).
         if (mode > 2) {
            this.checkpoint = true;
            this.mode = mode - 2;
         }
         else {
            this.mode = mode;
         }
         this.world = world;
         this.flipped = retracted;
         this.count = stackCount;
         // There is one saved value per tile. A count of 0 makes every tile loop do nothing.
         this.values = new int[this.count];
         // These fields are static, so the most recently built Creature sets the codes and offsets
         // for every instance. world.level must be 0 to 3.
         Creature.bodyCode = Creature.bodyCodes[world.level];
         Creature.altBodyCode = Creature.altBodyCodes[world.level];
         Creature.styleIndex = world.level;
      }
      catch (Exception ex) {

      }
   }

   // Libera el sprite de la memoria
   protected final void release() {
      if (this.sprite != null) {
         this.sprite.release();
      }
   }

   // Alterna el estado; la primera vez, si tiene modo extendido, avisa al mundo
   protected final void toggle() {
      // The save happens before the flip and only once, because checkpoint is cleared right after.
      if (this.checkpoint) {
         this.world.saveGame();
         this.checkpoint = false;
      }
      if (!this.flipped) {
         this.flipped = true;
      }
      else {
         this.flipped = false;
      }
   }

   // Escribe los codigos de tile del nivel en el mapa
   protected final void writeValues(final TileMap t) {
      for (int i = 0; i < this.count; ++i) {
         if (this.mode == 1) {
            // Each step moves one tile down the column, shifted by the level offset. Example:
            // level 1, tile height 30, count 2 writes at y = cellY-30 and y = cellY.
            t.setTile(this.cellX, this.cellY + i * t.getTileHeight() + Creature.yOffsets[Creature.styleIndex], Creature.bodyCode);
         }
         else if (this.mode == 2) {
            t.setTile(this.cellX + i * t.getTileWidth() + Creature.xOffsets[Creature.styleIndex], this.cellY, Creature.altBodyCode);
         }
      }
   }

   // Restaura en el mapa los valores originales guardados
   protected final void writeStored(final TileMap t) {
      for (int i = 0; i < this.count; ++i) {
         if (this.mode == 1) {
            // Puts back what readValues captured. Before any readValues, values holds zeros.
            t.setTile(this.cellX, this.cellY + i * t.getTileHeight() + Creature.yOffsets[Creature.styleIndex], (short)this.values[i]);
         }
         else if (this.mode == 2) {
            t.setTile(this.cellX + i * t.getTileWidth() + Creature.xOffsets[Creature.styleIndex], this.cellY, (short)this.values[i]);
         }
      }
   }

   // Lee y guarda los valores actuales del mapa
   protected final void readValues(final TileMap t) {
      for (int i = 0; i < this.count; ++i) {
         if (this.mode == 1) {
            // A cell outside the map reads back as 1000 and is stored as it is.
            this.values[i] = t.getTileRaw(this.cellX, this.cellY + i * t.getTileHeight() + Creature.yOffsets[Creature.styleIndex]);
         }
         else if (this.mode == 2) {
            this.values[i] = t.getTileRaw(this.cellX + i * t.getTileWidth() + Creature.xOffsets[Creature.styleIndex], this.cellY);
         }
      }
   }

   // Guarda los valores actuales y escribe los codigos del nivel
   protected final void sync(final TileMap t) {
      // The read must come first. Writing first would store the level codes as the originals.
      this.readValues(t);
      this.writeValues(t);
   }

   // Dibuja el frame actual del sprite
   protected final void draw(final Graphics g) {
      try {
         if (!this.flipped) {
            this.sprite.drawFrame(g, this.frameIds[1], this.baseX - this.world.cameraX, this.baseY - this.world.cameraY, Graphics.HCENTER | Graphics.VCENTER, 0);
         }
         else {
            // In the flipped state the base is drawn 6 px left, then the moving part at the tile
            // zone. Mode 1 draws it 14 px right of cellX.
            this.sprite.drawFrame(g, this.frameIds[2], this.baseX - this.world.cameraX - 6, this.baseY - this.world.cameraY, Graphics.HCENTER | Graphics.VCENTER, 0);
            if (this.mode == 1) {
               this.sprite.drawFrame(g, this.frameIds[0], this.cellX - this.world.cameraX + 14, this.cellY - this.world.cameraY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            else if (this.mode == 2) {
               this.sprite.drawFrame(g, this.frameIds[3], this.cellX - this.world.cameraX, this.cellY - this.world.cameraY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
         }
      }
      catch (Exception ex) {

      }
   }

   private final short[] frameIds;// IDs de frame del sprite
   private SpriteSheet sprite;// sprite del elemento
   protected boolean flipped;// estado actual del elemento
   protected static byte bodyCode;// tile ID para modo vertical
   protected static byte altBodyCode;// tile ID para modo horizontal
   protected static final byte[] bodyCodes = { 35, 7, 12, 7 };// tile IDs por nivel
   protected static final byte[] altBodyCodes = { 35, 7, 12, 7 };// tile IDs alternativos
   protected static int styleIndex;// nivel actual del juego
   protected static final byte[] yOffsets = { 0, -30, -30, -30 };// offset Y por nivel
   protected static final byte[] xOffsets = { 0, -30, -30, -30 };// offset X por nivel en modo horizontal
   protected int count;// numero de tiles que ocupa
   protected int[] values;// backup de valores originales en el mapa
   protected int baseX;// posicion X del bloque base
   protected int baseY;// posicion Y del bloque base
   protected int cellX;// posicion X de la zona de tiles
   protected int cellY;// posicion Y de la zona de tiles
   protected int mode;// 1=vertical, 2=horizontal
   protected boolean checkpoint = false;// true si debe avisar al mundo en el primer cambio
   private GameScreen2 world;// referencia al mundo de juego
}
