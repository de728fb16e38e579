/*
 * Static helpers for key input, fonts, a clip rectangle and an image cache, shared by screen code.
 * setPressedKey and setHeldKey turn a raw key code into a small index, trying keyToIndex first and
 * falling back to specialKeyToIndex; callers then poll or consume that index. setRect stores the
 * one rectangle that applyClip and fillBackground both use, so it must be set before either is
 * called. initFonts must run before smallFont or bigFont are read.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog {
   // key events
   public static int pressedKey = -1;
   public static int heldKey = -1;

   // fonts
   public static StringUtil smallFont;
   public static StringUtil bigFont;

   // rendering clip region
   public static int clipX;
   public static int clipY;
   public static int clipW;
   public static int clipH;

   // image cache for display images
   public static Hashtable imageCache = new Hashtable();

   // ---------------------------------------------------------------
   // font initialization
   // ---------------------------------------------------------------
   public static void initFonts() {
      smallFont = new StringUtil(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      bigFont   = new StringUtil("/12.fn");
   }

   public static boolean isReady()
   {
      return true;
   }

   // ---------------------------------------------------------------
   // clip region
   // ---------------------------------------------------------------
   public static void setRect(int x, int y, int w, int h) {
      clipX = x;
      clipY = y;
      clipW = w;
      clipH = h;
   }

   /**
    * Codes 1 to 5 give indexes 0 to 4; anything else gives -1, so callers can try
    * specialKeyToIndex next.
    */
   public static int keyToIndex(int keycode) {
      switch (keycode) {
         case 1:  return 0;
         case 2:  return 1;
         case 3:  return 2;
         case 4:  return 3;
         case 5:  return 4;
         default: return -1;
      }
   }

   public static int specialKeyToIndex(int keycode) {
      switch (keycode) {
         case 6:   return 9;
         case 7:   return 10;
         case 42:  return 22;  // * 星号（字符键）
         case 35:  return 21;  // # 井号（字符键）
         default:
            // Digit characters 48 to 57 map to 11 to 20; for example 53 gives 11 + 5 = 16.
            if (keycode >= 48 && keycode <= 57) {
               return 11 + (keycode - 48);
            }
            return -1;
      }
   }

   public static void setPressedKey(int keycode) {
      // The absolute value makes a negative code map like its positive counterpart: -3 gives index
      // 2.
      int absCode = Math.abs(keycode);
      pressedKey = keyToIndex(absCode);
      if (pressedKey < 0) pressedKey = specialKeyToIndex(absCode);
   }

   public static void setHeldKey(int keycode) {
      int absCode = Math.abs(keycode);
      heldKey = keyToIndex(absCode);
      if (heldKey < 0) heldKey = specialKeyToIndex(absCode);
   }

   public static final boolean hasPressedKey() { return pressedKey >= 0; }
   public static final boolean hasHeldKey()    { return heldKey >= 0; }

   /**
    * With autoClear a match also clears pressedKey, so a second call in the same tick returns
    * false.
    */
   public static final boolean consumeKey(int keyIndex, boolean autoClear) {
      boolean matched = pressedKey == keyIndex;
      if (autoClear && matched) pressedKey = -1;
      return matched;
   }

   public static void clearKeys() {
      pressedKey = -1;
      heldKey    = -1;
   }

   public static void clearPressedKey() { pressedKey = -1; }
   public static void clearHeldKey()    { heldKey = -1; }

   // ---------------------------------------------------------------
   // drawing helpers
   // ---------------------------------------------------------------
   public static void applyClip(Graphics g) {
      g.setClip(clipX, clipY, clipW, clipH);
   }

   public static void fillBackground(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(clipX, clipY, clipW, clipH);
   }

   public static Image getImage(String key) {
      // Each key is loaded once and never evicted, so the table grows with every distinct key.
      if (imageCache.containsKey(key)) return (Image) imageCache.get(key);
      Image img = ErrorLogger.loadImage(key);
      imageCache.put(key, img);
      return img;
   }
}
