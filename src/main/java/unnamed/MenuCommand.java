/*
 * A Command that carries extra text, a hint and a label, that callers can read through its
 * getters.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class MenuCommand extends Command
{
    private final String key;
    private final String hint;
    private final String label;
    private final Runnable action;

    /**
     * The Command text comes from shortLabel, while getLabel returns label. onSelect is not stored,
     * so getAction returns null.
     */
    private MenuCommand(String key, int commandType, int priority, String label, String hint, String shortLabel, Runnable onSelect)
    {
        super (shortLabel, commandType, priority);
        this.key    = key;
        this.label  = label;
        this.hint   = hint;
        this.action = null;
    }

    public MenuCommand (String key, int commandType, int priority, String label, String hint, String shortLabel)
    {
        this (key, commandType, priority, label, hint, shortLabel, null);
    }

    /**
     * shortLabel becomes the Command's own text and label is what getLabel returns. The key and
     * hint stay null.
     */
    public MenuCommand (String label, String shortLabel, int commandType, int priority) 
    {
        this (null, commandType, priority, label, null, shortLabel, null);
    }

	public final String getKey()
    {
    	return key;
    }
    
    public final String getHint()
    {
    	return hint;
    }
    
    public final String getLabel()
    {
    	return label;
    }
    
    public final Runnable getAction()
    {
    	return action;
    }
}
