/*
 * Provides static drawing helpers around a single Graphics that setGraphics must set before any
 * draw call. Text calls go to FontManager fonts chosen by id. layoutMessage fills the shared items
 * and totalHeight, which drawDialogBox and drawItems then consume. A second text path draws
 * numbers from a bitmap strip: measureChars and drawChars walk the same per-character widths, and
 * drawImageClipped cuts each glyph out by clipping. Rectangle and line helpers switch behaviour on
 * GameCanvas.useLineFill.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    /**
     * Holds the wrapped lines of the last layoutMessage; while it is null, drawItems draws nothing
     * and returns 0.
     */
    public static Vector items;
    /**
     * Pixel height of items, used by drawDialogBox to size its header.
     */
    private static int totalHeight;
    /**
     * Only one saved clip exists, so a nested clipTo overwrites the outer one before restoreClip.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Graphics graphics;

    public static final void resetList() {
        items = new Vector();
    }

    public static final int getFontHeight(byte fontId) {
        return FontManager.getInstance().getFont(fontId).getHeight();
    }

    public static final void drawText(String text, int x, int y, byte fontId) {
        // Anchor 20 is top-left.
        drawTextLine(text, x, y, fontId, 20);
    }

    public static final int drawTextLine(String text, int x, int y, byte fontId, int anchor) {
        return FontManager.getInstance().getFont(fontId).drawString(graphics, text, x, y, anchor);
    }

    public static final int drawTextList(Vector lines, int x, int y, byte fontId, int anchor) {
        // The wrap width is always the full view width.
        return FontManager.getInstance().getFont(fontId).drawList(graphics, lines, x, y, GameCanvas.viewWidth, anchor);
    }

    public static final int drawItems(int x, int y, byte fontId, int anchor) {
        if(items == null) {
            return 0;
        } else {
            int height = drawTextList(items, x, y, fontId, anchor);
            return height;
        }
    }

    public static final Vector wrapText(String text, int width, byte fontId) {
        Vector lines = new Vector();
        FontManager.getInstance().getFont(fontId).wrap(lines, text, width);
        return lines;
    }

    public static final void setGraphics(Graphics g) {
        graphics = g;
    }

    public static final void clipTo(int x, int y, int width, int height) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        // clipRect intersects with the current clip, so it can only shrink it.
        graphics.clipRect(x, y, width, height);
    }

    public static final void restoreClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Shows the width×height region at srcX,srcY of the image at x,y by shifting the whole image
     * and clipping, then restores the caller's clip.
     */
    public static final void drawImageClipped(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        int savedX = graphics.getClipX();
        int savedY = graphics.getClipY();
        int savedWidth = graphics.getClipWidth();
        int savedHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(savedX, savedY, savedWidth, savedHeight);
    }

    public static final void drawRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        // One is subtracted because drawRect covers width+1 by height+1 pixels.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public static final void fillGradient(int x, int y, int steps, int stepWidth, int gap, int height, int startColor, int endColor) {
        graphics.setColor(startColor);
        int[] startRgb = new int[]{graphics.getRedComponent(), graphics.getGreenComponent(), graphics.getBlueComponent()};
        graphics.setColor(endColor);
        int[] endRgb = new int[]{graphics.getRedComponent(), graphics.getGreenComponent(), graphics.getBlueComponent()};
        // steps is a divisor here, so it must be nonzero. Truncation means the last band falls
        // short of endColor: red 200 to 100 over 4 steps gives 200, 175, 150, 125.
        int stepRed = (startRgb[0] - endRgb[0]) / steps;
        int stepGreen = (startRgb[1] - endRgb[1]) / steps;
        int stepBlue = (startRgb[2] - endRgb[2]) / steps;

        for(int step = 0; step < steps; ++step) {
            graphics.setColor(startRgb[0] - stepRed * step, startRgb[1] - stepGreen * step, startRgb[2] - stepBlue * step);
            // Each band starts stepWidth+gap pixels after the previous one.
            graphics.fillRect(x + step * (stepWidth + gap), y, stepWidth, height);
        }

    }

    public static final void drawFrame(int x, int y, int width, int height, int corner, int color) {
        // Each edge is shortened by corner pixels at both ends; with corner 2, the four single
        // pixels fill the diagonal corners.
        drawHLine(x + corner, y, width - 2 * corner, color);
        drawHLine(x + corner, y + height - 1, width - 2 * corner, color);
        drawVLine(x, y + corner, height - 2 * corner, color);
        drawVLine(x + width - 1, y + corner, height - 2 * corner, color);
        if(corner == 2) {
            fillRect(x + 1, y + 1, 1, 1, color);
            fillRect(x + width - 2, y + 1, 1, 1, color);
            fillRect(x + 1, y + height - 2, 1, 1, color);
            fillRect(x + width - 2, y + height - 2, 1, 1, color);
        }

    }

    public static final void fillRect(int x, int y, int width, int height, int color) {
        // With useLineFill, rectangles narrower than 3 pixels are drawn column by column as
        // vertical lines.
        if(GameCanvas.useLineFill && width < 3) {
            for(int column = x; column - x < width; ++column) {
                drawVLine(column, y, height, color);
            }

        } else {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        }
    }

    public static final void fillTwoToneRect(int x, int y, int width, int height, int innerColor, int outerColor) {
        fillRect(x, y, width, height, outerColor);
        // The inner colour covers all but the top and bottom rows, leaving a one-pixel outer
        // border there.
        fillRect(x, y + 1, width, height - 2, innerColor);
    }

    public static final void drawHLine(int x, int y, int length, int color) {
        if(length > 0) {
            graphics.setColor(color);
            if(GameCanvas.useLineFill) {
                // With useLineFill, horizontal lines get one extra pixel.
                ++length;
            }

            // drawLine includes both end points, hence length-1.
            graphics.drawLine(x, y, x + length - 1, y);
        }
    }

    public static final void drawVLine(int x, int y, int length, int color) {
        if(length > 0) {
            graphics.setColor(color);
            graphics.drawLine(x, y, x, y + length - 1);
        }
    }

    public static final void drawSpriteFrame(Image[] images, int x, int y, AnimFrame frame, int frameIndex) {
        byte count = frame.count;

        for(int part = 0; part < count; ++part) {
            // Parts are drawn in order, each at the frame's offset, so later parts cover earlier
            // ones.
            drawImage(images[frame.imageIndices[part]], x + frame.xs[part], y + frame.ys[part], 0);
        }

    }

    // formats the number with a comma between each group of three digits
    public static final String formatNumber(int value) {
        // Digits are written from the end of a 20-char buffer; for example, 1234567 becomes
        // "1,234,567".
        char[] chars = new char[20];
        int pos = 19;
        // Adding 48 turns a digit into its character.
        chars[pos] = (char)(value % 10 + 48);
        int divisor = 10;

        int digitCount;
        for(digitCount = 1; value / divisor != 0; ++digitCount) {
            --pos;
            // After every third digit a comma (44) is inserted before the next digit.
            if(digitCount % 3 == 0) {
                chars[pos] = 44;
                --pos;
            }

            chars[pos] = (char)(value / divisor % 10 + 48);
            divisor *= 10;
        }

        // Only the filled tail of the buffer, from pos onward, is returned.
        return new String(chars, pos, 20 - pos);
    }

    public static final int measureChars(char[] chars, int length, int style) {
        // Widths start at 1: comma or period 3, 'x' and '+' 11, '%' 12, all others 9. So "1,234"
        // measures 1+9+3+27 = 40, and styles other than 0 and 1 return 1.
        int width = 1;
        switch(style) {
            case 0:
            case 1:
                for(int index = 0; index < length; ++index) {
                    if(chars[index] == 44 || chars[index] == 46) {
                        width += 3;
                    } else if(chars[index] == 120) {
                        width += 11;
                    } else if(chars[index] == 37) {
                        width += 12;
                    } else if(chars[index] == 43) {
                        width += 11;
                    } else if(chars[index] == 45) {
                        width += 9;
                    } else {
                        width += 9;
                    }
                }
            default:
                return width;
        }
    }

    public static final int drawString(Image font, String text, int x, int y, int anchor, int style) {
        return drawChars(font, text.toCharArray(), text.length(), x, y, anchor, style);
    }

    public static final int drawChars(Image font, char[] chars, int length, int x, int y, int anchor, int style) {
        int width = measureChars(chars, length, style);
        // Anchor bit 1 centres by moving x back half the width, and bit 8 right-aligns by moving
        // it back the full width; a width of 40 centred moves x back 20.
        if((anchor & 1) != 0) {
            x -= width >> 1;
        } else if((anchor & 8) != 0) {
            x -= width;
        }

        switch(style) {
            case 0:
            case 1:
                for(int index = 0; index < length; ++index) {
                    if(chars[index] != 44 && chars[index] != 46) {
                        if(chars[index] == 120) {
                            // Symbols sit at fixed x positions in the strip past the digits; each
                            // advance matches measureChars.
                            drawImageClipped(font, x, y + 1, 10, 9, 93, 1);
                            x += 11;
                        } else if(chars[index] == 37) {
                            drawImageClipped(font, x, y + 2, 12, 11, 103, 0);
                            x += 12;
                        } else if(chars[index] == 43) {
                            drawImageClipped(font, x, y + 1, 10, 10, 115, 0);
                            x += 11;
                        } else if(chars[index] == 45) {
                            drawImageClipped(font, x + 1, y + 4, 9, 3, 125, 4);
                            x += 9;
                        } else {
                            // Digits are 9×11 cells from x 0, so '3' is cut from srcX 27.
                            drawImageClipped(font, x, y, 9, 11, (chars[index] - 48) * 9, 0);
                            x += 9;
                        }
                    } else {
                        // Comma and period share one 3×4 glyph at x 90.
                        drawImageClipped(font, x, y + 7, 3, 4, 90, 7);
                        x += 3;
                    }
                }
            default:
                return width;
        }
    }

    public static final void drawTextBold(String text, int x, int y, int anchor, byte fontId) {
        // Two passes one pixel apart thicken the text.
        for(int pass = 0; pass < 2; ++pass) {
            drawTextLine(text, x + pass, y, fontId, anchor);
        }

    }

    public static final void drawTwoToneLine(int x, int y, int width, int topColor, int bottomColor) {
        fillRect(x, y, width, 1, topColor);
        fillRect(x, y + 1, width, 1, bottomColor);
    }

    public static final void drawHeader(int x, int y, int contentHeight) {
        // Draws a band of contentHeight+9 rows: a black line, a white 2-pixel line, a fill of
        // contentHeight+3 rows, another white 2-pixel line and a black line.
        fillRect(0, y, GameCanvas.viewWidth, 1, 0);
        fillRect(0, y + contentHeight + 8, GameCanvas.viewWidth, 1, 0);
        fillRect(0, y + 1, GameCanvas.viewWidth, 2, 16777215);
        fillRect(0, y + contentHeight + 6, GameCanvas.viewWidth, 2, 16777215);
        fillRect(0, y + 3, GameCanvas.viewWidth, y + contentHeight + 4 - (y + 1), 13746066);
    }

    public static final int drawLabel(String title, int x, int y) {
        // The list is 20 pixels narrower than the view and uses font 1.
        int height = drawDialogBox(title, x, y, GameCanvas.viewWidth - 20, (byte)1);
        return height;
    }

    public static final int drawDialogBox(String title, int x, int y, int listWidth, byte fontId) {
        int fontHeight = getFontHeight((byte)1);
        int result = 0;
        // The header height includes totalHeight from the last layoutMessage, so that call must
        // come first.
        drawHeader(0, y, fontHeight + 18 + totalHeight);
        if(title != null) {
            drawTextLine(title, x + 5, y + 9 + 1, (byte)1, 20);
        }

        // The list's left edge is placed so that a listWidth-wide block is centred in the view.
        result = drawItems(GameCanvas.halfViewWidth - listWidth / 2, y + fontHeight + 9 + 4, fontId, 20);
        return result;
    }

    public static final String replaceAll(String text, String target, String replacement) {
        String result = text;

        int index = 0;
        // The search resumes after the inserted replacement, so text it introduces is not searched
        // again; replaceAll("a-b-c","-","+") gives "a+b+c".
        while((index = result.indexOf(target, index)) >= 0) {
            result = new StringBuffer().append(result.substring(0, index)).append(replacement).append(result.substring(index + target.length())).toString();
            index += replacement.length();
        }

        return result;
    }

    public static final String drawIconTag(String text, String tag, int y) {
        int tagIndex = 0;
        int iconWidth = 0;
        int iconHeight = 0;
        int icon;
        // If the tag is absent, the text is returned unchanged; otherwise the single character
        // after the tag's start is parsed as an item kind and returned.
        if((tagIndex = text.indexOf(tag)) < 0) {
            return text;
        } else {
            String kind = text.substring(tagIndex + 1, tagIndex + 2);
            iconWidth = Coin.images[Integer.parseInt(kind)][0].getWidth();
            iconHeight = Coin.images[Integer.parseInt(kind)][0].getHeight();
            if(Integer.parseInt(kind) == 0) {
                // Kind 0 draws the five icons of kinds 0–4, 18 pixels apart; kind 2 draws kind
                // 10's icon, and any other kind draws its own.
                for(icon = 0; icon < 5; ++icon) {
                    // x is computed from the tag's character index plus the icon width, not from
                    // measured text.
                    drawImage(Coin.images[Integer.parseInt(kind) + icon][0], tagIndex + iconWidth + icon * 18, y - iconHeight / 2, 0);
                }
            } else if(Integer.parseInt(kind) == 2) {
                drawImage(Coin.images[10][0], tagIndex + iconWidth, y - iconHeight / 2, 0);
            } else {
                drawImage(Coin.images[Integer.parseInt(kind)][0], tagIndex + iconWidth, y - iconHeight / 2, 0);
            }

            return kind;
        }
    }

    public static final void layoutMessage(String text, byte fontId) {
        int margin = 3;
        if(GameCanvas.viewWidth > 140) {
            // This always yields a margin of 10 on views wider than 140 pixels, against 3
            // otherwise.
            margin = GameCanvas.halfViewWidth - (GameCanvas.halfViewWidth - 10);
        }

        items = wrapText(text, GameCanvas.viewWidth - margin * 2, fontId);
        int lineCount = items.size();
        // The height is the line count times the font height, with no extra spacing.
        totalHeight = lineCount * getFontHeight(fontId);
    }

    public static final void drawWrappedText(String text, int x, int y, int width, byte fontId) {
        Vector lines = wrapText(text, width, fontId);
        int lineCount = countElements(lines);
        // Lines are spaced 2 pixels further apart than the font height.
        int lineHeight = getFontHeight(fontId) + 2;

        for(int line = 0; line < lineCount; ++line) {
            drawListItem(lines, line, x, y + lineHeight * line, fontId);
        }

    }

    public static final int countElements(Vector list) {
        int count = 0;
        Enumeration elements = list.elements();

        // The loop sets count to list.size() after each element, so an empty list returns 0 and
        // any other list returns its size.
        for(int visited = 0; elements.hasMoreElements(); count = list.size()) {
            elements.nextElement();
            Object element = null;
        }

        return count;
    }

    public static final void drawListItem(Vector lines, int index, int x, int y, byte fontId) {
        // Elements must be Strings, or the cast throws.
        String line = (String)lines.elementAt(index);
        drawText(line, x, y, fontId);
    }

    public static final void drawListItemWidth(Vector lines, int index, int x, int y, byte fontId, int anchor) {
        String line = (String)lines.elementAt(index);
        drawTextLine(line, x, y, fontId, anchor);
    }
}
