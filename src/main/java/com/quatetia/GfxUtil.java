package com.quatetia;

import app.game.GameCanvas;

import com.text.GameConstants;
import com.resource.ResourceLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GfxUtil {
    /** Randomizer shared across all graphics utility methods */
    public static final Random random = new Random();
    
    public static Image[] numberImages;     // digit strips, one per colour variant
    private static Image cachedImage = null;
    private static int counter = 0;
    private static byte fillValue = 0x20;
    public static Image[] cornerImages;
    private static final short[] arcTable = {     // tangent of 0..45 degrees, scaled by 4096
        0, 71, 143, 215, 286, 358, 431, 503, 576, 649,
        722, 796, 871, 946, 1021, 1098, 1175, 1252,
        1331, 1410, 1491, 1572, 1655, 1739, 1824, 1910,
        1998, 2087, 2178, 2270, 2365, 2461, 2559, 2660,
        2763, 2868, 2976, 3087, 3200, 3317, 3437, 3561,
        3688, 3820, 3955, 4096
    };
    private static final short[] sineTable = {     // Sine of 0..90 degrees, scaled by 4096
        0, 71, 143, 214, 286, 357, 428, 499, 570, 641,  // Every integer degree
        711, 782, 852, 921, 991, 1060, 1129, 1198, 1266, 1334,
        1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986,
        2048, 2110, 2171, 2231, 2290, 2349, 2408, 2465, 2522, 2578,
        2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091,
        3138, 3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511,
        3547, 3582, 3617, 3650, 3681, 3712, 3742, 3770, 3798, 3824,
        3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021,
        4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095, 4096
    };
    
    public static Image overlayImage = null;     // Used in overlay functions
    public static byte overlayType = -1;         // If repeated overlay type, keep image instead of rebuilding
    /**
     * Type and alpha start at -1 so the first request always differs and builds an image.
     */
    public static int overlayAlpha = -1;         // Used in overlay functions
    public static byte[][] numberSizes = null;     // [colour variant][digit width, height]
    /** Step of the growing frame animation */
    public static int stepCount = 1;
    public static final int[] palette = {         // colours selectable with [C=n]
        0x000000,   // 0 - black
        0xffffff,   // 1 - white
        0xff0000,   // 2 - red
        0x0012ff,   // 3 - blue
        0x00aeff,   // 4 - light blue
        0x00ffc0,   // 5 - aquamarine
        0x00ff1e,   // 6 - green
        0x9000ff,   // 7 - purple
        0xf600ff,   // 8 - magenta
        0xffe400,   // 9 - yellow
        0xffa200    // 10 - orange
    };
    public static int lineSpacing = 3;          // Extra spacing between text lines
    static int index = 0;
    static String label = "";
    public static short[] shortBuffer = null;
    public static byte helpPage = 0;
    /** Line height plus three pixels */
    public static final byte margin = (byte)(GameConstants.lineHeight + 3);
    
    

    /** Returns a random byte from 0 to maxValue - 1 */
    public static final byte randomByte(int maxValue) {
        // maxValue must be positive, since zero makes % throw ArithmeticException. Above 128 the
        // byte cast wraps results to negative.
        return (byte)(Math.abs(random.nextInt()) % maxValue);
    }



    /** 
     * Draws a text into a rectangular area, wrapping at its right edge; tags in square brackets change the layout.<br>
     * [C=n] selects colour n of the palette, [/C] restores the given colour<br>
     * [N=n] moves down n lines, [/N] moves down one line<br>
     * [T=n] moves right by n wide characters, [/T] by one<br>
     * [I=n] draws icon n (16 pixels wide)<br>
     * '&amp;' starts a new line
     * 
     * @param dstBox The box rectangular area to fill, represented as a 4 short array [x, y, w, h]
     * @return the height taken by the text
     */
    public static final int drawMarkedText(Graphics g, String string, short offset, short[] dstBox, int color) {
        g.setColor(color);
        short posX = dstBox[0];
        short posY = dstBox[1];
        int whiteSpace = lineSpacing;       // spacing between lines

        g.setClip(dstBox[0], dstBox[1], dstBox[2], dstBox[3]);

        // positions of the last '=' and '/' separators found
        int eqPos = 0;
        int fsPos = 0;

        short charIndex = 0;
        while (charIndex < string.length()) {
            char current = string.charAt(charIndex);
            switch (current) {
                case '[': {
                    char propertyType = '\0';
                    short propertyId = -1;
                    short tagEnd = charIndex;
                    // mark label separator '=', type separator '/', end marker ']'
                    while (true) {
                        // A tag with no closing ']' runs past the end, and charAt throws
                        // StringIndexOutOfBoundsException.
                        tagEnd++;
                        char marker = string.charAt(tagEnd);
                        if (marker == ']') {
                            // get property type & id
                            if (fsPos > charIndex) {
                                // eqPos and fsPos keep positions from earlier tags, so comparing
                                // with charIndex uses only separators inside the current tag. When
                                // both are present, the letter before '=' wins over the one after
                                // '/'.
                                propertyType = string.charAt(fsPos + 1);
                            }
                            if (eqPos > charIndex) {
                                propertyType = string.charAt(eqPos - 1);
                                // The id must be a decimal short, or parseShort throws
                                // NumberFormatException. An explicit -1 acts like the closing
                                // form.
                                propertyId = Short.parseShort(string.substring(eqPos + 1, tagEnd));
                            }

                            // check property effects until marker end
                            switch (propertyType) {

                                // color
                                case 'C':
                                    if (propertyId != -1) {
                                        // Ids index the palette, so only 0..10 are accepted.
                                        g.setColor(palette[propertyId]);
                                    } else {
                                        // revert to given color
                                        g.setColor(color);
                                    }
                                    break;

                                // icon
                                case 'I':
                                    if (propertyId != -1) {
                                        int rightEdge = dstBox[0] + dstBox[2];
                                        // The icon wraps first if its 16 pixels would cross the
                                        // right edge.
                                        if (posX + 16 > rightEdge) {
                                            posX = dstBox[0];
                                            posY = (short) (posY + GameConstants.lineHeight + whiteSpace);
                                        }
                                        GameCanvas.drawPublicIcon(g, propertyId, (short) (posX + 8), (short) (posY + offset + GameConstants.baseline));
                                        posX += 16;		// icons are 16 pixels wide
                                    }
                                    break;

                                // new line
                                case 'N':
                                    if (propertyId != -1) {
                                        // [N=0] moves nothing down but still returns to the left
                                        // edge.
                                        for (short l = propertyId; l > 0; l--) {
                                            posY += GameConstants.lineHeight + whiteSpace;
                                        }
                                    }
                                    else {
                                        posY = (short) (posY + GameConstants.lineHeight + whiteSpace);
                                    }
                                    posX = dstBox[0];
                                    break;

                                // horizontal position
                                case 'T':
                                    if (propertyId != -1) {
                                        posX = (short) (posX + (propertyId * GameConstants.fontSize));
                                    } else {
                                        posX = (short) (posX + GameConstants.fontSize);
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;      // escape from the tag loop
                        }
                        if (marker == '/') {
                            fsPos = tagEnd;
                        } else if (marker == '=') {
                            eqPos = tagEnd;
                        }
                    }
                    // charIndex now points at ']', and the charIndex++ below steps past it.
                    charIndex = tagEnd;    // continue after the end marker
                    break;
                }
                default:
                    if (current == '&') {   // new line marker (not requiring tag-like '[?=?]' syntax)
                        posY = (short) (posY + GameConstants.lineHeight + whiteSpace);
                        posX = dstBox[0];
                        break;
                    }

                    // vertical screen clipping
                    if (posY + offset > dstBox[1] - GameConstants.lineHeight && posY + offset < dstBox[1] + dstBox[3]) {
                        // The current colour is kept so [C] tags apply. Lines partly inside the box
                        // are drawn and the clip trims the rest; offset scrolls the text.
                        GameConstants.drawString(g, String.valueOf(current), posX, posY + offset, Graphics.LEFT | Graphics.TOP, g.getColor());
                    }

                    // next character position
                    posX = (short) (posX + (current < 0x7f ? GameConstants.asciiWidth : GameConstants.fontSize));
                    // Wrapping as soon as less than one wide character remains means the next
                    // character of any width still fits.
                    if (posX > dstBox[0] + dstBox[2] - GameConstants.fontSize) {
                        posX = dstBox[0];
                        posY = (short) (posY + GameConstants.lineHeight + whiteSpace);
                    }
                    break;
            }
            charIndex++;
        }
        // The clip is reset to the full 384x640 canvas, not to whatever the caller had set.
        g.setClip(0, 0, 384, 640);

        // Height from the box top to below the last line, including its spacing. Example: top 100,
        // last line at 130, lineHeight 12 and spacing 3 give 45.
        return (GameConstants.lineHeight + posY + whiteSpace - dstBox[1]);
    }

    /** Reads a big-endian value into a signed integer */
    public static final int readBigEndian(byte[] bytes, int offset, int length) {
        int result = 0;

        // needs to know each shift position
        for (int i = length - 1; i >= 0; i--) {
            // The byte is sign-extended before shifting, so the mask keeps just its eight bits.
            // Example: {0xFF, 0xFE} with length 2 gives 0xFFFE, which the short cast below turns
            // into -2. Length 4 fills the sign bit itself; length 3 stays positive.
            result |= (0xff << (8 * (length - i - 1))) & (bytes[offset + i] << (8 * (length - i - 1)));            
        }

        // sign-extend one and two byte values
        switch (length) {
            case 1:
                result = (byte) result;
                break;
            case 2:
                result = (short) result;
                break;
            default:
                break;
        }
        return result;
    }


    /** Convenience method for reading resources as streams */
    public static InputStream openResource(String resourceName) {
        return ResourceLoader.openStream(resourceName);
    }

    /** Convenience inclusive random generator for minimum item index and maximum index */
    public static short randomRange(int min, int max) {
        // Both bounds are inclusive: randomRange(3, 5) takes a remainder mod 3 and returns 3, 4 or
        // 5. max must be at least min.
        return (short) (min + Math.abs(random.nextInt()) % (max + 1 - min));
    }

    /** Load resources numerals */
    public static final void loadNumberImages() {
        // Each strip holds ten equal digit cells, so width / 10 is one digit. A missing file makes
        // loadImage return null, and getWidth then throws NullPointerException.
        numberImages = new Image[6];
        numberSizes = new byte[6][2];
        numberImages[0] = loadImage("num_1");
        numberSizes[0][0] = (byte)(numberImages[0].getWidth() / 10);
        numberSizes[0][1] = (byte)(numberImages[0].getHeight());
        numberImages[1] = loadImage("num_2");
        numberSizes[1][0] = (byte)(numberImages[1].getWidth() / 10);
        numberSizes[1][1] = (byte)(numberImages[1].getHeight());
        numberImages[2] = loadImage("num_3");
        numberSizes[2][0] = (byte)(numberImages[2].getWidth() / 10);
        numberSizes[2][1] = (byte)(numberImages[2].getHeight());
        numberImages[3] = loadImage("num_4");
        numberSizes[3][0] = (byte)(numberImages[3].getWidth() / 10);
        numberSizes[3][1] = (byte)(numberImages[3].getHeight());
        numberImages[4] = loadImage("num_5");
        numberSizes[4][0] = (byte)(numberImages[4].getWidth() / 10);
        numberSizes[4][1] = (byte)(numberImages[4].getHeight());
        numberImages[5] = loadImage("num_6");
        numberSizes[5][0] = (byte)(numberImages[5].getWidth() / 10);
        numberSizes[5][1] = (byte)(numberImages[5].getHeight());
    }

    /** Builds a filter overlay (background) image (only if request type/alpha different previous function call) */
    public static final void buildOverlay(byte requestedType, int requestedAlpha) {
        // check previous image request
        if (requestedType != overlayType || requestedAlpha != overlayAlpha) {
            // Dropping the old image before allocating lets it be collected while the new
            // 147456-byte pixel array is built.
            overlayImage = null;
            int[] colours;
            switch (requestedType) {
                case 1:
                    colours = new int[192 * 192];
                    for (int i = colours.length - 1; i >= 0; i--) {
                        // For type 1, requestedAlpha is stored whole as the ARGB pixel, so callers
                        // pass a full colour such as 0xc0ffefbd.
                        colours[i] = requestedAlpha;
                    }
                    overlayImage = Image.createRGBImage(colours, 192, 192, true);
                    break;
                case 2:
                    colours = new int[192 * 192];
                    short currentX;
                    short currentY;
                    int scaleFactor = requestedAlpha / 192;
                    int radius = 0;
                    for (currentX = 191; currentX >= 0; currentX--) {
                        for (currentY = 191; currentY >= 0; currentY--) {
                            // initial radius estimation
                            radius = currentY > currentX ? currentY : currentX;

                            // grow the radius until it reaches the squared distance
                            int squareRadius = currentY * currentY + currentX * currentX;
                            while (radius * radius < squareRadius) {
                                radius++;
                            }
                            // Pixels farther than 192 from the image origin, such as (191, 191) at
                            // radius 271, are opaque black.
                            if (radius > 192) {
                                colours[currentY * 192 + currentX] = 0xff000000;          // ensures black pixels
                            }
                            else {
                                // scaleFactor is an integer division, so a requestedAlpha below
                                // 192 makes the whole gradient transparent. With 255 the factor is
                                // 1 and alpha equals the radius.
                                colours[currentY * 192 + currentX] = radius * scaleFactor << 24;
                            }
                        }
                    }
                    overlayImage = Image.createRGBImage(colours, 192, 192, true);
                    break;
                case 3:
                    colours = new int[192 * 192];
                    for (int i = colours.length - 1; i >= 0; i--) {
                        // i counts pixels row by row, so alpha rises by about requestedAlpha per
                        // row. With requestedAlpha 1, row 100 gets alpha 100; larger values reach
                        // opaque black sooner.
                        int alpha = i * requestedAlpha / 192;
                        if (alpha < 0xff) {
                            colours[i] = alpha << 24;
                        }
                        else {
                            colours[i] = 0xff000000;          // ensures black pixels
                        }
                    }
                    overlayImage = Image.createRGBImage(colours, 192, 192, true);
                    break;
                default:
                    break;
            }
            // Recorded even for an unknown type. That leaves overlayImage null, and the same
            // request is not retried.
            overlayType = requestedType;
            overlayAlpha = requestedAlpha;
        }
    }

    /** Writes a short array to stream */
    public static final void writeShortArray(DataOutputStream stream, short[] source) throws Exception {
        // Format is one big-endian short count, then each element; arrays longer than 32767 cannot
        // be read back this way.
        stream.writeShort(source.length);
        for (short i = 0; i < source.length; i++) {
            stream.writeShort(source[i]);
        }
    }

    /** Draws the overlay image rotated into the four quarters of the middle band and blacks out the top and bottom bands */
    public static final void drawOverlay(Graphics g) {
        // All four copies meet at the image origin, so the 384x384 square from y 128 to 512 is
        // centred on (192, 320). A type 2 overlay therefore shows a circle that is clear at that
        // point. buildOverlay must have run first, or overlayImage is null.
        g.drawImage(overlayImage, 192, 320, 0);
        g.drawRegion(overlayImage, 0, 0, 192, 192, Sprite.TRANS_ROT90, 0, 320, 0);

        g.drawRegion(overlayImage, 0, 0, 192, 192, Sprite.TRANS_ROT180, 0, 128, 0);
        g.drawRegion(overlayImage, 0, 0, 192, 192, Sprite.TRANS_ROT270, 192, 128, 0);

        // create black bands
        g.setColor(0);
        // These two 128-pixel bands cover the rest of the 640-high screen.
        g.fillRect(0, 0, 384, 128);
        g.fillRect(0, 512, 384, 128);
    }

    /** Tiles an area with a solid colour overlay image */
    public static final void fillTiled(Graphics g, int posX, int posY, int sizeX, int sizeY, int color) {
        // The colour goes to buildOverlay as type 1, so a new colour replaces the shared
        // overlayImage, and a later drawOverlay draws these tiles unless buildOverlay runs again
        // with its own type. Only one image is cached, so alternating colours rebuild the 192x192
        // image on every call.
        buildOverlay((byte)1, color);
        Image img = GfxUtil.overlayImage;
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        g.setClip(posX, posY, sizeX, sizeY);
        
        for (short indexY = 0; indexY < sizeY; indexY += imgHeight) {
            for (short indexX = 0; indexX < sizeX; indexX += imgWidth) {
                g.drawImage(img, posX + indexX, posY + indexY, Graphics.TOP | Graphics.LEFT);
            }
        }    
        g.setClip(0, 0, 384, 640);
    }
    
    /** Draws a text anchored within an area [x, y, w, h] */
    public static final void drawText(Graphics g, String text, short[] screenArea, int anchor) {
        short posX = screenArea[0], posY = screenArea[1];

        // The anchor point moves to the matching edge or centre of the area, so drawString with
        // the same anchor aligns the text inside it.
        if ((anchor & Graphics.RIGHT) != 0) {
            posX += screenArea[2];
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            posX += (screenArea[2] >> 1);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            posY += screenArea[3];
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            posY += (screenArea[3] >> 1);
        }
        
        GameConstants.drawString(g, text, posX, posY, anchor, 0xffffff);
    }
    
    /** Draws an anchored number with the digit images of a colour variant */
    public static final void drawNumber(Graphics g, String text, short[] screenArea, int anchor, byte colorVariant) {
        short posX = screenArea[0], posY = screenArea[1];
        
        posX = (anchor & Graphics.RIGHT) != 0 ? (short)(posX + screenArea[2]) : (anchor & Graphics.HCENTER) != 0 ? (short)(posX + (screenArea[2] >> 1)) : posX;       
        if ((anchor & Graphics.BOTTOM) != 0) {
            posY += screenArea[3];
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            posY += (screenArea[3] >> 1);
        }

        // calculate initial position
        int length = text.length();   
        // Every digit is drawn with the same anchor, so the first digit is shifted to place the
        // whole number. Example: three digits 8 wide with RIGHT give offset -16, so digits sit at
        // posX - 16, posX - 8 and posX. HCENTER gives -8.
        int localXOffset = (anchor & Graphics.RIGHT) != 0? (0 - numberSizes[colorVariant][0] * (length - 1)): (anchor & Graphics.HCENTER) != 0 ? 0 - ((numberSizes[colorVariant][0] * (length - 1)) >> 1) : 0;

        for (int i = 0; i != length; i++) {
            
            int offset;
            switch (text.charAt(i)) {
                // spaces and hyphens are not rendered, but keep their slot
                case ' ':
                case '-':
                    // The skipped character's slot stays empty because x is computed from i.
                    continue;
                case '/':
                    offset = 10;
                    break;
                default:
                    // '/' uses the cell after '9'. Other characters take offsets from their code,
                    // and one outside the image makes drawRegion throw IllegalArgumentException.
                    offset = text.charAt(i) - '0';
                    break;
            }
            g.drawRegion(numberImages[colorVariant], offset * numberSizes[colorVariant][0], 0, numberSizes[colorVariant][0], numberSizes[colorVariant][1], Sprite.TRANS_NONE, localXOffset + (numberSizes[colorVariant][0] * i) + posX, posY, anchor);
        }
    }

    /** Fills an area [x, y, w, h] with a translucent colour */
    public static final void fillArea(Graphics g, short[] dstBox, int color) {
        fillTiled(g, dstBox[0], dstBox[1], dstBox[2], dstBox[3], color);
    }


    /** Draws a frame: translucent fill, three border line colours and corner images */
    private static void drawFrameBorder(Graphics g, short[] dstBox, Image[] source) {
        // Border lines stop 12 pixels short of each corner, leaving those ends to the corner
        // images. The fill is inset by 3 to sit inside the three one-pixel rings. It goes through
        // fillTiled and so replaces the shared overlay image.
        byte borderSize = 12;

        // flat base fill
        fillTiled(g, dstBox[0] + 3, dstBox[1] + 3, dstBox[2] - 6, dstBox[3] - 6, 0xc0ffefbd);


        // 'flat' border lines
        g.setColor(0x62272f);       // external (darkest)
        g.drawLine(dstBox[0] + borderSize, dstBox[1], dstBox[0] + dstBox[2] - borderSize, dstBox[1]);
        g.drawLine(dstBox[0], dstBox[1] + borderSize, dstBox[0], dstBox[1] + dstBox[3] - borderSize);
        g.drawLine(dstBox[0] + borderSize, dstBox[1] + dstBox[3] - 1, dstBox[0] + dstBox[2] - borderSize, dstBox[1] + dstBox[3] - 1);
        g.drawLine(dstBox[0] + dstBox[2] - 1, dstBox[1] + borderSize, dstBox[0] + dstBox[2] - 1, dstBox[1] + dstBox[3] - borderSize);


        g.setColor(0xffc790);       // internal (lightest)
        g.drawLine(dstBox[0] + borderSize, dstBox[1] + 1, dstBox[0] + dstBox[2] - borderSize, dstBox[1] + 1);
        g.drawLine(dstBox[0] + 1, dstBox[1] + borderSize, dstBox[0] + 1, dstBox[1] + dstBox[3] - borderSize);
        g.drawLine(dstBox[0] + borderSize, dstBox[1] + dstBox[3] - 2, dstBox[0] + dstBox[2] - borderSize, dstBox[1] + dstBox[3] - 2);
        g.drawLine(dstBox[0] + dstBox[2] - 2, dstBox[1] + borderSize, dstBox[0] + dstBox[2] - 2, dstBox[1] + dstBox[3] - borderSize);

        g.setColor(0xe78268);       // intermediate colour
        g.drawLine(dstBox[0] + borderSize, dstBox[1] + 2, dstBox[0] + dstBox[2] - borderSize, dstBox[1] + 2);
        g.drawLine(dstBox[0] + 2, dstBox[1] + borderSize, dstBox[0] + 2, dstBox[1] + dstBox[3] - borderSize);
        g.drawLine(dstBox[0] + borderSize, dstBox[1] + dstBox[3] - 3, dstBox[0] + dstBox[2] - borderSize, dstBox[1] + dstBox[3] - 3);
        g.drawLine(dstBox[0] + dstBox[2] - 3, dstBox[1] + borderSize, dstBox[0] + dstBox[2] - 3, dstBox[1] + dstBox[3] - borderSize);

        // corner images
        g.drawImage(source[0], dstBox[0], dstBox[1], Graphics.LEFT | Graphics.TOP);                      // top left
        g.drawImage(source[1], dstBox[0] + dstBox[2] - 16, dstBox[1] - 8, Graphics.LEFT | Graphics.TOP);	// top right
        g.drawImage(source[2], dstBox[0] + dstBox[2] - 12, dstBox[1] + dstBox[3] - 12, Graphics.LEFT | Graphics.TOP);   // bottom right
        g.drawImage(source[3], dstBox[0], dstBox[1] + dstBox[3] - 12, Graphics.LEFT | Graphics.TOP);      // bottom left
    }

    /** Draws a dialog frame that grows from its centre over successive calls; returns true once it has full size */
    public static boolean drawGrowingFrame(Graphics g, short[] box) {
        byte outlineSize = 6;

        // outline border
        short[] enlargedBox = new short[]{(short) (box[0] - outlineSize), (short) (box[1] - outlineSize), (short) (box[2] + outlineSize + outlineSize), (short) (box[3] + outlineSize + outlineSize)};

        boolean result = false;

        // stepCount is never reset here; the caller sets it back to 1 to replay the animation.
        // Calls 1..3 draw at 1/4, 1/2 and 3/4 size, and later calls at full size. Example: width
        // 200 becomes 212, and 212 >> 3 = 26 gives widths 52, 104, 156, then 212.
        if (stepCount < 4) {
            // horizontal & vertical expand, an eighth of the size per step
            int halfWidth = stepCount * (enlargedBox[2] >> 3);
            int halfHeight = (enlargedBox[3] >> 3) * stepCount;
            // Half sizes never drop below 12, so early frames are at least 24 pixels wide and
            // high.
            if (halfWidth < outlineSize + outlineSize) {
                halfWidth = outlineSize + outlineSize;
            }
            if (halfHeight < outlineSize + outlineSize) {
                halfHeight = outlineSize + outlineSize;
            }



            short[] newBox = new short[4];
            // Each step stays centred on the enlarged box.
            newBox[0] = (short) (enlargedBox[0] + (enlargedBox[2] >> 1) - halfWidth);
            newBox[1] = (short) (enlargedBox[1] + (enlargedBox[3] >> 1) - halfHeight);
            newBox[2] = (short) (halfWidth << 1);
            newBox[3] = (short) (halfHeight << 1);
            GfxUtil.drawFrameBorder(g, newBox, GfxUtil.cornerImages);
            stepCount++;
        }
        else {
            // border (static)
            GfxUtil.drawFrameBorder(g, enlargedBox, GfxUtil.cornerImages);
            result = true;
        }
        return result;
    }

    /** Tests whether a point lies within a box given by two corners [x1, y1, x2, y2] */
    public static final boolean containsPoint(short x, short y, short[] box) {
            // Corners may come in either order, and edges count as inside.
            return 
                (box[0] > box[2] ? (x <= box[0] && x >= box[2]) : (x >= box[0] && x <= box[2])) 
                && (box[1] > box[3] ? (y <= box[1] && y >= box[3]) : (y >= box[1] && y <= box[3]));
    }

    /** Returns if a box intersects another, testing if any of the other corners are to the right, left, top, or bottom of the first one */
    public static final boolean intersects(short[] primaryBox, int[] secondaryBox){
        boolean intersects = true;
        
        if (primaryBox == null || secondaryBox == null) {
            intersects = false;
        }
        else {
            // Unlike containsPoint, corners must be ordered (x1 <= x2, y1 <= y2). Shared edges
            // count as intersecting, and a null box never intersects.
            if (primaryBox[0] > secondaryBox[2] || secondaryBox[0] > primaryBox[2]) {
                intersects = false;
            }
            else if (primaryBox[1] > secondaryBox[3] || secondaryBox[1] > primaryBox[3]) {
                intersects = false;
            }
        }

        return intersects;
    }

     /** Reads an array from stream */
    public static final short[] readShortArray(DataInputStream stream) throws Exception {
        // The count is a signed short, so a negative value throws NegativeArraySizeException.
        short[] result = new short[stream.readShort()];
        
        for(short i = 0; i < result.length; i++) {
            result[i] = stream.readShort();
        }
        return result;
    }

     /** Binary search in the tangent table; returns the nearest angle in degrees (0..45) */
    private static final int arcSearch(int tangent) {
        // Halving steps 11, 5, 2, 1 and 0 walk the indices from 22, and the step of 0 still makes
        // one more comparison. Example: tangent 2048 (dY/dX = 0.5) ends with low 26 and high 27.
        // It returns 27 because 2087 is nearer than 1998.
        int lowIndex = 0;
        int step = 22;
        int highIndex = 44;
        int midIndex = 22;
        while (step > 0) {
            step >>= 1;
            if (arcTable[midIndex] > tangent) {
                highIndex = midIndex;
                midIndex -= step;
                continue;
            }
            lowIndex = midIndex;
            midIndex += step;
        }
        // Returns whichever of the final low and high entries is nearer; a tie goes to low.
        return arcTable[highIndex] - tangent >= tangent - arcTable[lowIndex] ? lowIndex : highIndex;
    }
    
     /** Computes the direction angle in degrees */
    public static final int computeAngle(int dX, int dY) {

        int angle;
        // A zero vector (0, 0) also lands here and yields 270.
        if (dX == 0) {
            if (dY > 0) {
                angle = 90;
            } else {
                angle = 270;
            }
        } else {
            int adx = dX < 0 ? -dX : dX;
            if (dY == 0) {
                if (dX > 0) {
                    angle = 0;
                } else {
                    angle = 180;
                }
            } else {
                int ady = dY < 0 ? -dY : dY;
                // The table only covers 0..45 degrees, so steeper vectors use the complement, 90
                // minus the angle of adx/ady. Tangents are scaled by 4096 like the table and never
                // exceed 4096.
                if (adx >= ady) {
                    angle = arcSearch((ady << 12) / adx);
                } else {
                    angle = 90 - arcSearch((adx << 12) / ady);
                }
                // Mirrors the first-quadrant angle into the quadrant given by the signs. Example:
                // dX = -100, dY = 50 gives 180 - 27 = 153. Results lie in 0..360; a tiny negative
                // dY can give exactly 360.
                if (dX < 0) {
                    angle = dY >= 0 ? 180 - angle : 180 + angle;
                } else if (dY < 0) {
                    angle = 360 - angle;
                }
            }
        }
        return angle;
    }

    /** Loads the image /bin/&lt;filename&gt;.png; returns null if it can't be loaded */
    public static final Image loadImage(String filename) {
        Image result = null;
        try {
            result = Image.createImage("/bin/" + filename + ".png");
        }
        catch(Exception e) {
            // missing image yields null
        }
        return result;
    }
    
    /** Intentionally empty */
    public static final void reset() {
    }

    /** Draws a text anchored within an area [x, y, w, h], shifted horizontally by offset */
    public static final void drawTextAt(Graphics g, String text, short offset, short[] dstBox, int anchor) {
        // set current clip to the box being filled
        g.setClip(dstBox[0], dstBox[1], dstBox[2], dstBox[3]);

        short x, y;

        // adjust position according to anchor type
        x = dstBox[0];
        y = dstBox[1];
        if ((anchor & Graphics.RIGHT) != 0) {
            x += dstBox[2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += dstBox[2] >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += dstBox[3];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += dstBox[3] >> 1;
        }

        // offset shifts x only, and the box clip trims text moved past its edges.
        GameConstants.drawString(g, text, x + offset, y, anchor, 0xffffff);


        // restore original clip area (assumes it is the full canvas screen)
        g.setClip(0, 0, 384, 640);
    }

    /** Returns factor * sin(degree) for a degree in 0..360 */
    public static final int sinScaled(int factor, int degree) {
        // Folds the degree into 0..90 by symmetry; degrees outside 0..360 index past the table.
        // The shift comes before the negation, so for a positive factor results truncate toward
        // zero in every quadrant: sinScaled(100, 210) = -(2048 * 100 >> 12) = -50.
        return degree <= 90 ? sineTable[degree] * factor >> 12 : degree <= 180 ? sineTable[180 - degree] * factor >> 12 : degree <= 270 ? -(sineTable[degree - 180] * factor >> 12) : -(sineTable[360 - degree] * factor >> 12);

    }

    /** Returns factor * cos(degree) for a degree in 0..360 */
    public static final int cosScaled(int factor, int degree) {
        // Uses cos(d) = sin(d + 90), wrapping past 360: cosScaled(f, 300) becomes sinScaled(f,
        // 30).
        degree = degree > 270 ? degree - 270 : degree + 90;
        return sinScaled(factor, degree);
    }

    /** Draws a text wrapped to the width of an area [x, y, w, h]; '&amp;', '|' and '\n' break lines. Returns the height used */
    public static final int drawWrappedText(Graphics g, String text, short offset, short[] dstBox, int anchor) {

        short cur = dstBox[1];      // y of the current line
        short maxWidth = dstBox[2];

        // set current clip to the box being filled
        g.setClip(dstBox[0], dstBox[1], dstBox[2], dstBox[3]);

        short lastY = 0;
        String line = null;
        int width = 0;
        int startPos = 0;
        for (int nChar = 0; nChar < text.length(); nChar++) {

            width += text.charAt(nChar) < 0x7f ? GameConstants.asciiWidth : GameConstants.fontSize;

            if (text.charAt(nChar) != '&' && text.charAt(nChar) != '|' && text.charAt(nChar) != '\n') {
                // break line on width; the current character is measured again on the next line
                if (width > maxWidth) {
                    // Stepping back one makes the loop re-measure the overflowing character as the
                    // first of the next line.
                    nChar--;
                    line = text.substring(startPos, nChar + 1);
                    width = 0;
                    startPos = nChar + 1;
                }
                // end of string, last line
                else if (nChar == text.length() - 1) {
                    line = text.substring(startPos, nChar + 1);
                    width = 0;
                }
            }
            // break line on signals (ex. carriage return)
            else {
                // The separator itself is dropped, and a trailing separator adds no empty line
                // after it.
                line = text.substring(startPos, nChar);
                width = 0;
                startPos = nChar + 1;
            }
            if (line != null) {

                    short[] position = new short[]{dstBox[0], dstBox[1]};

                    if ((anchor & Graphics.BOTTOM) != 0) {
                        position[1] += dstBox[3];
                    }

                    // set horizontal offset based on align
                    if ((anchor & Graphics.HCENTER) != 0) {
                        position[0] += (dstBox[2]) >> 1;
                    }
                    else if ((anchor & Graphics.RIGHT) != 0) {
                        position[0] += dstBox[2];
                    }

                    short absolutePosX = position[0];

                    // vertical screen clipping
                    if (cur + offset > dstBox[1] - GameConstants.lineHeight && cur + offset < dstBox[1] + dstBox[3]) {
                        GameConstants.drawString(g, line, absolutePosX, cur + offset, anchor, 0xffffff);
                    }
                    // Lines advance by lineHeight + 1, not by lineSpacing as in drawMarkedText.
                    cur = (short) (cur + (GameConstants.lineHeight + 1));		// current line
                    line = null;
                    lastY = cur;
            }


        }
        // restore original clip area (assumes it is the full canvas screen)
        g.setClip(0, 0, 384, 640);

    	// The height is lines times (lineHeight + 1): three lines with lineHeight 12 give 39.
    	return (lastY - dstBox[1]);
    }
}
