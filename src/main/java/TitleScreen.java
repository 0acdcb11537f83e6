import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Initial screen for connect four that shows connection details
 */
public class TitleScreen extends Canvas {

    /** The name of who we are connected to */
    private String connectedTo = null;
    /** The state of waiting for a connection or looking for a connection */
    private int status = 0; // 0 = nothing, 1 = waitingfor, 2 = looking for
    /** The width of the screen */
    private int screenWidth = 0;
    /** The height of the screen */
    private int screenHeight = 0;
    /** The Logo Image */
    private Image logo;
    /** The boolean that represents if a logo could be found */
    private boolean logoFound = true;

    /**
     * Constructor that obtains screen height and width
     */
    public TitleScreen() {
        // The size is read only once, here. paint uses these stored values, so later size changes
        // are not followed.
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            // Logos are chosen by size. Both sides from 70 to 175 get the small logo, and both
            // above 175 get the other one. Anything else, such as 200 by 150 or below 70, leaves
            // logo null.
            if (screenWidth >= 70 && screenHeight >= 70 && screenWidth <= 175
                    && screenHeight <= 175) {
                logo = Image.createImage("/logo7070.png");
            }
            if (screenWidth > 175 && screenHeight > 175) {
                logo = Image.createImage("/logosmallnew2.png");
            }
        } catch (IOException e) {
            // A missing resource only clears the flag. paint also checks for null, which covers
            // screens where no logo was chosen.
            logoFound = false;
        }
    }

    /**
     * Sets who is connected
     *
     * @param c
     *            the name of who is connected to
     */
    public void setConnectedTo(String c) {
        connectedTo = c;
        // repaint only asks for a redraw, so the new text shows on a later paint.
        repaint();
    }

    /**
     * Sets how we are connecting looking for or waiting for
     *
     * @param s
     *            is it waiting or looking 0 = nothing, 1 = waitingfor, 2 =
     *            looking for
     */
    public void setStatus(int s) {
        status = s;
        repaint();
    }

    /**
     * Paint method to draw the component to screen
     *
     * @param graphics
     *            the graphics context passed to the component
     */
    public void paint(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        // The whole canvas is cleared on each paint, so text from an earlier status does not
        // remain.
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        if (logoFound && logo != null) {
            graphics.drawImage(logo, screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // The text fallback sits at the top centre, clear of the status line drawn at the
            // bottom.
            graphics.drawString("C4 by Jordan Lee", getWidth() / 2, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
        // A connected name takes priority over status. Status values other than 0, 1 and 2 draw no
        // bottom line.
        if (connectedTo != null) {
            graphics.drawString("Connected To: " + connectedTo,
                    screenWidth / 2, screenHeight, Graphics.BOTTOM
                            | Graphics.HCENTER);
        } else {
            if (status == 0) {
                graphics.drawString("Connected To: Nobody", screenWidth / 2,
                        screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (status == 1) {
                graphics.drawString("Waiting for connection", screenWidth / 2,
                        screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (status == 2) {
                graphics.drawString("Looking for player (may timeout)",
                        screenWidth / 2, screenHeight, Graphics.BOTTOM
                                | Graphics.HCENTER);
            }
        }
    }
}
