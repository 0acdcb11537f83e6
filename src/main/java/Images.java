/*
 * Loads three square images (empty, red and yellow) for one pixel size from the application's
 * resources and keeps them in static fields, which the getters return. setupImages must succeed
 * before the getters give anything but null, and each later call replaces the set.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
* Object stores values for images used in most of program, and contains method to create images
*/

public class Images
{
    /**
     * Static, so one image set is shared by every caller and stays null until a matching size has
     * loaded.
     */
    private static Image empty;
    private static Image red;
    private static Image yellow;

    //Load images
    public static boolean setupImages(int space)
    {
        // Starts true, so only an IOException from createImage turns the result false.
        boolean ok = true;
        try
        {
            // The size picks the file names, e.g. 25 loads "/empty2525.png", "/red2525.png" and
            // "/yellow2525.png".
            switch (space)
            {
                case 10:
                    empty = Image.createImage("/empty1010.png");
                    red = Image.createImage("/red1010.png");
                    yellow = Image.createImage("/yellow1010.png");
                    break;
                case 15:
                    empty = Image.createImage("/empty1515.png");
                    red = Image.createImage("/red1515.png");
                    yellow = Image.createImage("/yellow1515.png");
                    break;
                case 20:
                    empty = Image.createImage("/empty2020.png");
                    red = Image.createImage("/red2020.png");
                    yellow = Image.createImage("/yellow2020.png");
                    break;
                case 25:
                    empty = Image.createImage("/empty2525.png");
                    red = Image.createImage("/red2525.png");
                    yellow = Image.createImage("/yellow2525.png");
                    break;
                case 30:
                    empty = Image.createImage("/empty3030.png");
                    red = Image.createImage("/red3030.png");
                    yellow = Image.createImage("/yellow3030.png");
                    break;
                case 35:
                    empty = Image.createImage("/empty3535.png");
                    red = Image.createImage("/red3535.png");
                    yellow = Image.createImage("/yellow3535.png");
                    break;
                case 40:
                    empty = Image.createImage("/empty4040.png");
                    red = Image.createImage("/red4040.png");
                    yellow = Image.createImage("/yellow4040.png");
                    break;
                // A size with no case loads nothing yet still returns true, so the getters keep
                // the earlier images, or null.
                default:
                    break;
            }
        }
        catch(IOException e)
        {
            // Images already loaded in the failing case have replaced the old ones, so the set may
            // mix two sizes.
            ok = false;
        }
        return ok;
    }

    //getter methods for images
    public static Image getEmpty()
    {
        // Returns whatever the last load set, with no copy or check.
        return empty;
    }

    public static Image getRed()
    {
        return red;
    }

    public static Image getYellow()
    {
        return yellow;
    }
}
