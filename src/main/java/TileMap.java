import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Mapa de tiles del juego, maneja tiles, objetos y animaciones del fondo
public final class TileMap {

   // Lee un mapa completo desde un stream binario. stream es el archivo map, name el nombre y viewWidth/viewHeight el tamaño de vista
   public TileMap(DataInputStream dis, String name, int viewWidth, int viewHeight) {
      // Fields are read in this fixed order and must match the map file layout. A read failure is
      // swallowed, and fields not yet reached stay unset.
      try {
         String mapName = dis.readUTF();//nombre del mapa
         // Sizes are signed bytes, so columns, rows and tile sizes are at most 127.
         this.columns = dis.readByte();//columnas del mapa
         this.rows = dis.readByte();//filas del mapa
         this.tileWidth = dis.readByte();//ancho de cada tile
         this.tileHeight = dis.readByte();//alto de cada tile
         // This byte is read but not stored.
         dis.readByte();
         // The array is indexed [column][row] while the file is stored row by row, so the outer
         // loop runs over rows.
         this.tiles = new short[this.columns][this.rows];//matriz de tiles
         for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.columns; ++c) {
               // Tile ids are single signed bytes. A negative id means the tile is drawn mirrored.
               this.tiles[c][r] = dis.readByte();//id del tile
            }
         }
         this.playerStart = new short[2];
         this.playerStart[0] = dis.readShort();// x inicial del jugador
         this.playerStart[1] = dis.readShort();// y inicial del jugador
         this.boundsMax = new short[2];
         this.boundsMax[0] = dis.readShort();// limite x maximo
         this.boundsMax[1] = dis.readShort();// limite y maximo
         this.enemyCount = dis.readByte();// cantidad de enemigos del mapa
         // Each enemy route has exactly four x/y points, followed by its kind byte.
         this.enemyRoutes = new short[this.enemyCount][4][2];// ruta de cuatro puntos de cada enemigo
         this.enemyKinds = new short[this.enemyCount];//tipo de cada enemigo
         for (int n = 0; n < this.enemyCount; ++n) {
            for (int j = 0; j < 4; ++j) {
               this.enemyRoutes[n][j][0] = dis.readShort();// x del punto
               this.enemyRoutes[n][j][1] = dis.readShort();// y del punto
            }
            this.enemyKinds[n] = dis.readByte(); // tipo del enemigo (mas de 9: furioso)
         }
         // Raw ids index this table through their absolute value, so it must be longer than the
         // largest absolute tile id.
         this.tileIndexMap = new short[dis.readByte()];//tamaño del mapa de indices
         for (int n = 0; n < this.tileIndexMap.length; ++n) {
            this.tileIndexMap[n] = dis.readByte();
         }
         byte slopeCount = dis.readByte(); // cantidad de slopes declarados
         this.slopes = new short[slopeCount][2][2];// array de slopes [slope][inicio/fin][x/y]
         for (int n = 0; n < slopeCount; ++n) {
            this.slopes[n][0][0] = dis.readShort(); // x inicio del slope
            this.slopes[n][0][1] = dis.readShort(); // y inicio del slope
            this.slopes[n][1][0] = dis.readShort(); // x fin del slope
            this.slopes[n][1][1] = dis.readShort(); // y fin del slope
         }
         this.slopeThreshold = dis.readByte(); // umbral minimo para aplicar el offset
         this.slopeOffset = dis.readByte(); // offset de slope para tiles espejados
         this.objectCount = dis.readByte();// cantidad de objetos del mapa
         this.objX = new short[this.objectCount]; // posicion x de cada objeto
         this.objY = new short[this.objectCount]; // posicion y de cada objeto
         this.objGateX = new short[this.objectCount]; // x de las celdas que cambia cada objeto
         this.objGateY = new short[this.objectCount]; // y de las celdas que cambia cada objeto
         this.objNames = new String[this.objectCount]; // nombre de cada objeto
         this.objType = new short[this.objectCount]; // tipo de cada objeto
         this.objActive = new boolean[this.objectCount]; // estado activo de cada objeto
         this.objFlags = new short[this.objectCount]; // flags de cada objeto
         for (int n = 0; n < this.objectCount; ++n) {
            this.objX[n] = dis.readShort(); // x del objeto
            this.objY[n] = dis.readShort(); // y del objeto
            this.objGateX[n] = dis.readShort(); // x de las celdas del objeto
            this.objGateY[n] = dis.readShort(); // y de las celdas del objeto
            this.objNames[n] = dis.readUTF(); // nombre del objeto
            this.objType[n] = dis.readShort(); // tipo del objeto
            this.objActive[n] = dis.readBoolean(); // activo o no
            this.objFlags[n] = dis.readShort(); // flags extra
         }
         this.triggerCount = dis.readByte(); // cantidad de triggers del mapa
         this.triggerX = new short[this.triggerCount];
         this.triggerY = new short[this.triggerCount];
         this.triggerLeft = new short[this.triggerCount];
         this.triggerRight = new short[this.triggerCount];
         this.triggerNames = new String[this.triggerCount];
         for (int n = 0; n < this.triggerCount; ++n) {
            this.triggerX[n] = dis.readShort(); // x del trigger
            this.triggerY[n] = dis.readShort(); // y del trigger
            this.triggerLeft[n] = dis.readShort(); // limite izquierdo del trigger
            this.triggerRight[n] = dis.readShort(); // limite derecho del trigger
            this.triggerNames[n] = dis.readUTF(); // nombre del trigger
         }
         this.firstCaption = dis.readShort(); // etiqueta de la primera pagina de texto del nivel
         this.captionCount = dis.readShort(); // cantidad de paginas de texto del nivel
         this.objectiveLabel = dis.readShort(); // etiqueta del objetivo del nivel
         // Tiles are drawn from a sheet named after the map name stored in the file.
         this.sheet = new SpriteSheet(mapName + ".mbi");
         this.scrollX = 0;
         this.scrollY = 0;
         this.viewWidth = viewWidth;
         this.viewHeight = viewHeight;
      }
      catch (Exception ex) {

      }
   }

   // Libera el sprite sheet y limpia referencias de arrays
   protected final void release() {
      // After this call, tile queries and drawing must not be used on this map.
      if (this.sheet != null) {
         this.sheet.release();
         this.sheet = null;
      }
      this.tiles = null;
      this.playerStart = null;
      this.boundsMax = null;
      this.enemyRoutes = null;
      this.enemyKinds = null;
      this.objX = null;
      this.objY = null;
      this.objGateX = null;
      this.objGateY = null;
      this.objNames = null;
      this.objType = null;
      this.objActive = null;
      this.objFlags = null;
      this.triggerX = null;
      this.triggerY = null;
      this.triggerLeft = null;
      this.triggerRight = null;
      this.triggerNames = null;
   }

   public final void setScroll(final int x, final int y) {
      this.scrollX = x;
      this.scrollY = y;
      this.clampScroll();
   }

   public final int getScrollX() {
      return this.scrollX;
   }

   public final int getScrollY() {
      return this.scrollY;
   }

   // Mantiene el scroll dentro de los bordes del mapa
   private void clampScroll() {
      if (this.scrollX < 0) {
         this.scrollX = 0;
      }
      else {
         // The limit is map size minus view size. The -1 keeps (scroll + view) / tile inside the
         // last index. Example: 20 columns of 16 px with a 176 px view gives limit 144, so scrollX
         // stops at 143.
         final int limit = this.columns * this.tileWidth - this.viewWidth;
         if (this.scrollX >= limit) {
            this.scrollX = limit - 1;
         }
      }
      if (this.scrollY < 0) {
         this.scrollY = 0;
         return;
      }
      final int limit = this.rows * this.tileHeight - this.viewHeight;
      if (this.scrollY >= limit) {
         this.scrollY = limit - 1;
      }
   }

   public final int getTileWidth() {
      return this.tileWidth;
   }

   public final int getTileHeight() {
      return this.tileHeight;
   }

   public final int getOffsetX(final int worldX) {
      return worldX % this.tileWidth;
   }

   public final int getOffsetY(final int worldY) {
      return worldY % this.tileHeight;
   }

   // Consulta el tipo efectivo del tile en una posicion del mundo (valor crudo → mapa de indices)
   public final int getTileType(final int x, final int y) {
      final int col = x / this.tileWidth;
      final int row = y / this.tileHeight;
      // Negative coordinates are rejected explicitly because integer division rounds toward zero,
      // so x = -5 would give column 0.
      if (x >= 0 && y >= 0 && col < this.tiles.length && row < this.tiles[0].length) {
         int raw;
         // Mirrored tiles store negative ids, so the type lookup uses the absolute value.
         if ((raw = this.tiles[col][row]) < 0) {
            raw = -raw;
         }
         return this.tileIndexMap[raw];
      }
      // -3 is returned for any point outside the map.
      return -3;// fuera de rango
   }

   // Alinea la posicion X al borde del tile que la contiene
   public final int alignX(final int x) {
      return x / this.tileWidth * this.tileWidth;
   }

   // Devuelve el valor crudo del tile en la posicion dada (negativo = espejado)
   public final int getTileRaw(final int x, final int y) {
      final int col = x / this.tileWidth;
      final int row = y / this.tileHeight;
      if (x >= 0 && y >= 0 && col < this.tiles.length && row < this.tiles[0].length) {
         return this.tiles[col][row];
      }
      // 1000 marks a point outside the map. It lies outside the byte range of ids read from the
      // file.
      return 1000;//fuera de rango
   }

   // Indica si el tile en la posicion dada tiene valor crudo negativo (espejado)
   public final boolean isMirrored(final int x, final int y) {
      final int col = x / this.tileWidth;
      final int row = y / this.tileHeight;
      return x >= 0 && y >= 0 && col < this.tiles.length && row < this.tiles[0].length && this.tiles[col][row] < 0;
   }

   // Calcula la Y exacta de la superficie (considerando slopes) en la posicion dada
   public final int getSurfaceY(final int x, final int y) {
      int surfaceY = y / this.tileHeight * this.tileHeight;
      int slope = this.getTileType(x, y);
      // A mirrored tile of a type at or above slopeThreshold uses the slope entry slopeOffset
      // places further on.
      if (slope >= this.slopeThreshold && this.isMirrored(x, y)) {
         slope += this.slopeOffset;
      }
      // Negative types get no adjustment, and the result is the top of the tile row.
      if (slope >= 0) {
         int offset = 0;
         final int xStart = this.slopes[slope][0][0];
         final int yStart = this.slopes[slope][0][1];
         final int xEnd = this.slopes[slope][1][0];
         final int yEnd = this.slopes[slope][1][1];
         final int dx = xEnd - xStart;
         final int dy = yEnd - yStart;
         if (dx != 0) {
            final int pixX = x % this.tileWidth;
            // dy is shifted 16 bits so the fraction survives the division. Example: tile width 16,
            // pixX 4, xStart 0, dx 16, dy 8 gives fixY = 6 << 16, so offset = tileHeight - (6 +
            // yStart).
            final int fixY = (dy << 16) * (this.tileWidth - pixX - xStart) / dx;
            offset = this.tileHeight - ((fixY >> 16) + yStart);// punto fijo 16.16
         }
         else {
            // A segment with dx 0 is only reported and adds offset 0.
            System.out.println("Error en Scroller : getTileYpixel");// division por cero
         }
         surfaceY += offset;
      }
      return surfaceY;
   }

   // Dibuja el mapa en una ventana desplazada
   private void drawLayer(final Graphics g, final int vpX, final int vpY, final int vpW, final int vpH) {
      // This relies on clampScroll keeping scroll plus view inside the map. endCol and endRow are
      // inclusive, so the last partly visible tile is drawn too.
      final int worldX = this.scrollX + vpX;
      final int worldY = this.scrollY + vpY;
      final int startCol = worldX / this.tileWidth;
      final int startRow = worldY / this.tileHeight;
      final int endCol = (worldX + vpW) / this.tileWidth;
      final int endRow = (worldY + vpH) / this.tileHeight;
      // The negative remainder shifts the first tile left by the part already scrolled past. For
      // example, worldX 37 with 16 px tiles starts drawing at x -5.
      final int pixX = -worldX % this.tileWidth + vpX;
      final int pixY = -worldY % this.tileHeight + vpY;
      int py = pixY;
      for (int row = startRow; row <= endRow; ++row, py += this.tileHeight) {
         int px = pixX;
         for (int i = startCol; i <= endCol; ++i, px += this.tileWidth) {
            // Id 0 is never drawn.
            if ((this.currentTile = this.tiles[i][row]) != 0) {
               if (this.currentTile < 0) {
                  this.currentTile = -this.currentTile;// id negativo se dibuja espejado
                  this.sheet.drawFrame(g, this.currentTile, px, py, 0, Sprite.TRANS_MIRROR);
               }
               else {
                  this.sheet.drawFrame(g, this.currentTile, px, py, 0, 0);
               }
            }
         }
      }
   }

   // Cambia en tiempo real el id de un tile en la posicion del mundo
   public final void setTile(final int worldX, final int worldY, final short id) {
      try {
         final int col = worldX / this.tileWidth;
         final int row = worldY / this.tileHeight;
         // An index outside the array is caught and logged, and the map is left unchanged.
         this.tiles[col][row] = id;
      }
      catch (Exception ex) {
         System.out.println("falla en cambio de tipo " + ex.getMessage());
         ex.printStackTrace();
      }
   }

   // Dibuja el mapa en toda la pantalla
   public final void draw(final Graphics g) {
      this.drawLayer(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   protected byte tileWidth;
   private byte tileHeight;
   private SpriteSheet sheet;
   protected byte columns;
   private byte rows;
   private short[][] tiles;// matriz de tiles
   protected short[] playerStart;// posicion inicial x/y del jugador
   protected short[] boundsMax;// limites maximos x/y
   protected byte enemyCount;// cantidad de enemigos
   protected short[][][] enemyRoutes;// [enemigo][punto][x/y]
   protected short[] enemyKinds;// tipo de cada enemigo
   private int scrollX;// scroll horizontal de la vista
   private int scrollY;// scroll vertical de la vista
   private int viewWidth;// ancho de la ventana de vista
   private int viewHeight;// alto de la ventana de vista
   private int currentTile;// tile que se esta dibujando
   protected short firstCaption;// etiqueta de la primera pagina de texto del nivel
   protected short captionCount;// cantidad de paginas de texto del nivel
   protected short objectiveLabel;// etiqueta del objetivo del nivel
   protected byte objectCount;// cantidad de objetos del mapa
   protected short[] objX;// x de cada objeto
   protected short[] objY;// y de cada objeto
   protected short[] objGateX;// x de las celdas de cada objeto
   protected short[] objGateY;// y de las celdas de cada objeto
   protected String[] objNames;// nombre de cada objeto
   protected short[] objType;// tipo de cada objeto
   protected boolean[] objActive;// activo de cada objeto
   protected short[] objFlags;// flags de cada objeto
   protected byte triggerCount;// cantidad de triggers del mapa
   protected short[] triggerX;
   protected short[] triggerY;
   protected short[] triggerLeft;
   protected short[] triggerRight;
   protected String[] triggerNames;
   protected short[] tileIndexMap;// mapeo de valor crudo a tipo
   private short[][][] slopes;// [slope][inicio/fin][x/y]
   private short slopeOffset;// offset de slope para tiles espejados
   protected short slopeThreshold;// umbral para aplicar offset de slope
   protected final int attrEmpty = -2;// tipo de un tile vacio (aire); -1 solido, -3 fuera del mapa
}
