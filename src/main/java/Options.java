import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

/**
* Form for handling entry and retrieval of users desired options for sounds and graphics
*/

public class Options
{
    private Form options;
    private ChoiceGroup soundOnOff;
    private ChoiceGroup graphics;
    /**
     * Order matters: the getters read index 0 as "On" and index 1 as "Advanced".
     */
    private String[] onOff = {"On", "Off"};
    private String[] basicAdvanced = {"Standard", "Advanced"};

    /**
    * Constructor to create form and boxes for options selections
    */
    public Options(String title)
    {
        options = new Form(title);
        // An exclusive group starts with its first element selected, so sound defaults to "On".
        soundOnOff = new ChoiceGroup("Sounds", ChoiceGroup.EXCLUSIVE, onOff, null);
        graphics = new ChoiceGroup("Graphics", ChoiceGroup.EXCLUSIVE, basicAdvanced, null);
        // This default matches the graphics flag that C4 starts with.
        graphics.setSelectedIndex(1, true);//select advanced graphics by default instead of standard
        options.append(soundOnOff);
        options.append(graphics);
    }

    /**
    * Query of the sound on/off option chosen by the user
    *
    * @return true if "On" is selected
    */
    public boolean getSoundOption()
    {
        System.out.println("sound index: " + soundOnOff.getSelectedIndex());
        // Returns true only when "On" (index 0) is selected.
        return soundOnOff.isSelected(0);
    }

    /**
    * Query of the graphics standard/advanced option chosen by the user
    *
    * @return true if "Advanced" is selected
    */
    public boolean getGraphicsOption()
    {
        System.out.println("graphics index: " + graphics.getSelectedIndex());
        // Returns true only when "Advanced" (index 1) is selected.
        return graphics.isSelected(1);
    }

    /**
    * Access for options Form
    */
    public Form getOptions()
    {
        return options;
    }
}
