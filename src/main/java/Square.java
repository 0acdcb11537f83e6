import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class that represents an individual square of the board it contains the
 * details to render itself
 */
public class Square {

    /** The row location of this square */
    private int rowCoord = 0;
    /** The column location of this square */
    private int columnCoord = 0;
    /** The height of this square */
    private int height = 0;
    /** The width of this square */
    private int width = 0;
    /** The image to show this square */
    private Image square;
    /** The graphics context of this square - keeps track of drawn items */
    private Graphics drawing;
    /** The Image of the Empty Image */
    private Image empty;
    /** The Image of the Red Image */
    private Image red;
    /** The Image of the Yellow Image */
    private Image yellow;
    /** The Image of the WinnerRed Image */
    private Image winnerRed;
    /** The Image of the WinnerYellow Image */
    private Image winnerYellow;
    /** A boolean to indicate if the Graphics could be found */
    private boolean graphicsFound = true;
    /** A boolean to indicate if the Graphics should be used */
    private boolean graphics = false;
    /** A boolean to indicate if the Graphics have been set yet */
    private boolean graphicsSet = false;

    /**
     * Constructor
     *
     * @param r
     *            the row coordinate
     * @param c
     *            the column coordinate
     */
    public Square(int r, int c) {
        rowCoord = r;
        columnCoord = c;
    }

    /**
     * Method to set the width and height for the square
     *
     * @param w
     *            width of square
     * @param h
     *            height of square
     */
    public void setWidthAndHeight(int w, int h) {
        width = w;
        height = h;
        // Width and height must be stored before setGraphics, which sizes the image from them.
        // Type -1 matches no branch, so the first image is just the plain new mutable image, which
        // starts white.
        if (!graphicsSet) { //create a blank square the first time round
            setGraphics(-1, false, true);
        }
    }

    /**
     * Method to set the graphics for the square
     *
     * @param type
     *            what image to set the square to
     * @param w
     *            if it is a winner or not
     * @param isyellow
     *            if the new winner is yellow
     */
    public void setGraphics(int type, boolean w, boolean isyellow) {
        // create square
        square = Image.createImage(width, height);
        // A new image is made on every call, so earlier pieces are thrown away and each layer must
        // be drawn again. Image.createImage rejects a width or height of zero or less, so
        // setWidthAndHeight must have set positive sizes before this runs.
        drawing = square.getGraphics();
        if (type == 0) { //if empty
            setEmpty(); //show empty
        }
        // Types are 0 empty, 1 red, 2 yellow, 3 winning red, 4 winning yellow. Any other value
        // leaves the new image undrawn. The empty cell is drawn first because the disc is painted
        // over it.
        if (type == 1 || type == 3) { //if red or winning red
            setEmpty(); //show empty below
            setRed(); //show red
            // The winner cross is added only when w is true, isyellow is false and type is 3. A
            // type 3 with w false shows a plain red disc.
            if (w && !isyellow && type == 3) { //if the winner is red show red as winner
                setWinnerRed();
            }
        }
        if (type == 2 || type == 4) { //if yellow or winning yellow
            setEmpty(); //show empty below
            setYellow(); //show yellow
            // The yellow cross needs all three: w true, isyellow true and type 4.
            if (w && isyellow && type == 4) { //if the winner is yellow show as winner
                setWinnerYellow();
            }
        }
        // This is set even for type -1, so setWidthAndHeight builds the blank image only once. A
        // later size change is not shown until the next setGraphics call.
        graphicsSet = true;
    }

    /**
     * Method to update the graphics for the square. Since the graphics never
     * actually reset if state changes need to redraw it all
     *
     * @param usegraphics
     *            to use graphics or approximations (for preference)
     * @param type
     *            what type to change the square to
     * @param w
     *            is it a winner
     * @param isyellow
     *            if a yellow win
     */
    public void updateGraphics(boolean usegraphics, int type, boolean w,
            boolean isyellow) {
        // The flag must be stored before redrawing because the set methods read it to choose
        // images or drawn shapes.
        graphics = usegraphics;
        setGraphics(type, w, isyellow);
    }

    /**
     * Set the square to red
     */
    public void setRed() {
        if (graphicsFound && graphics) {
            drawing.drawImage(Images.getRed(), 0, 0, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            drawing.setColor(255, 0, 0); // red
            // For a 20 by 20 square the circle starts at (2, 2) and is 15 by 15, using 20/2 +
            // 20/4. Both sizes add height/4, so on a non-square cell the shape follows the height.
            drawing.fillArc(width / 8, height / 8, width / 2 + height / 4,
                    height / 2 + height / 4, 0, 360);
        }

    }

    /**
     * Set the square to winner red
     */
    public void setWinnerRed() {
        if (graphicsFound && graphics) {
            drawing.setColor(0, 0, 0);
            // The crosses are sized by hand for widths 10 to 40 in steps of 5. Any other width
            // draws no cross over the image. Each diagonal has lines one pixel apart to make a
            // thicker cross, and widths 35 and 40 use three.
            if (width == 10) {
                drawing.drawLine(2, 2, 7, 7);
                drawing.drawLine(2, 7, 7, 2);
                drawing.drawLine(2, 3, 7, 8);
                drawing.drawLine(2, 8, 7, 3);
            }
            if (width == 15) {
                drawing.drawLine(3, 3, 11, 11);
                drawing.drawLine(3, 11, 11, 3);
                drawing.drawLine(3, 4, 11, 12);
                drawing.drawLine(3, 12, 11, 4);
            }
            if (width == 20) {
                drawing.drawLine(4, 4, 15, 15);
                drawing.drawLine(4, 15, 15, 4);
                drawing.drawLine(4, 5, 15, 16);
                drawing.drawLine(4, 16, 15, 5);
            }
            if (width == 25) {
                drawing.drawLine(6, 6, 18, 18);
                drawing.drawLine(6, 18, 18, 6);
                drawing.drawLine(6, 7, 18, 19);
                drawing.drawLine(6, 19, 18, 7);
            }
            if (width == 30) {
                drawing.drawLine(7, 7, 23, 23);
                drawing.drawLine(7, 23, 23, 7);
                drawing.drawLine(7, 8, 23, 24);
                drawing.drawLine(7, 24, 23, 8);
            }
            if (width == 35) {
                drawing.drawLine(8, 8, 26, 27);
                drawing.drawLine(8, 27, 26, 8);
                drawing.drawLine(8, 9, 26, 28);
                drawing.drawLine(8, 28, 26, 9);
                drawing.drawLine(8, 7, 26, 26);
                drawing.drawLine(8, 26, 26, 7);
            }
            if (width == 40) {
                drawing.drawLine(9, 9, 30, 31);
                drawing.drawLine(9, 31, 30, 9);
                drawing.drawLine(9, 10, 30, 32);
                drawing.drawLine(9, 32, 30, 10);
                drawing.drawLine(9, 8, 30, 30);
                drawing.drawLine(9, 30, 30, 8);
            }

        } else {
            // The disc is drawn again here, so a plain red disc does not have to be present before
            // the cross is added.
            setRed();
            drawing.setColor(0, 0, 0); // black
            // width - 1 and height - 1 are the last pixel indices, so the cross runs from corner
            // to corner.
            drawing.drawLine(0, 0, width - 1, height - 1); // top left to bottom right
            drawing.drawLine(0, height - 1, width - 1, 0); // bottom left to top right
        }
    }

    /**
     * Set the square to yellow
     */
    public void setYellow() {
        if (graphicsFound && graphics) {
            drawing.drawImage(Images.getYellow(), 0, 0, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            drawing.setColor(255, 255, 0); // yellow
            drawing.fillArc(width / 8, height / 8, width / 2 + height / 4,
                    height / 2 + height / 4, 0, 360);
        }
    }

    /**
     * Set the square to a winner yellow
     */
    public void setWinnerYellow() {
        if (graphicsFound && graphics) {
            drawing.setColor(0, 0, 0);
            // These tables match setWinnerRed, so a size change must be made in both.
            if (width == 10) {
                drawing.drawLine(2, 2, 7, 7);
                drawing.drawLine(2, 7, 7, 2);
                drawing.drawLine(2, 3, 7, 8);
                drawing.drawLine(2, 8, 7, 3);
            }
            if (width == 15) {
                drawing.drawLine(3, 3, 11, 11);
                drawing.drawLine(3, 11, 11, 3);
                drawing.drawLine(3, 4, 11, 12);
                drawing.drawLine(3, 12, 11, 4);
            }
            if (width == 20) {
                drawing.drawLine(4, 4, 15, 15);
                drawing.drawLine(4, 15, 15, 4);
                drawing.drawLine(4, 5, 15, 16);
                drawing.drawLine(4, 16, 15, 5);
            }
            if (width == 25) {
                drawing.drawLine(6, 6, 18, 18);
                drawing.drawLine(6, 18, 18, 6);
                drawing.drawLine(6, 7, 18, 19);
                drawing.drawLine(6, 19, 18, 7);
            }
            if (width == 30) {
                drawing.drawLine(7, 7, 23, 23);
                drawing.drawLine(7, 23, 23, 7);
                drawing.drawLine(7, 8, 23, 24);
                drawing.drawLine(7, 24, 23, 8);
            }
            if (width == 35) {
                drawing.drawLine(8, 8, 26, 27);
                drawing.drawLine(8, 27, 26, 8);
                drawing.drawLine(8, 9, 26, 28);
                drawing.drawLine(8, 28, 26, 9);
                drawing.drawLine(8, 7, 26, 26);
                drawing.drawLine(8, 26, 26, 7);
            }
            if (width == 40) {
                drawing.drawLine(9, 9, 30, 31);
                drawing.drawLine(9, 31, 30, 9);
                drawing.drawLine(9, 10, 30, 32);
                drawing.drawLine(9, 32, 30, 10);
                drawing.drawLine(9, 8, 30, 30);
                drawing.drawLine(9, 30, 30, 8);
            }

        } else {
            setYellow();
            drawing.setColor(0, 0, 0); // black
            drawing.drawLine(0, 0, width - 1, height - 1); // top left to bottom right
            drawing.drawLine(0, height - 1, width - 1, 0); // bottom left to top right
        }
    }

    /**
     * Set the square to empty
     */
    public void setEmpty() {
        if (graphicsFound && graphics) {
            drawing.drawImage(Images.getEmpty(), 0, 0, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            drawing.setColor(0, 0, 0); // black
            // The black fill and white circle make the hole. Discs use the same circle bounds, so
            // they cover it exactly.
            drawing.fillRect(0, 0, width, height);
            drawing.setColor(255, 255, 255); // white
            drawing.fillArc(width / 8, height / 8, width / 2 + height / 4,
                    height / 2 + height / 4, 0, 360);
        }
    }

    /**
     * Get the current image of the square
     *
     * @return the current image of the square
     */
    public Image getImage() {
        return square;
    }

    /**
     * Set the graphics
     *
     * @param use
     *            whether to use them or not
     */
    public void setGraphicsFound(boolean use) {
        // This only changes the flag. The current image keeps its look until setGraphics or
        // updateGraphics redraws it.
        graphics = use;
    }
}
