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
     * The Command text comes from label, while getLabel returns taskName. onSelect is not stored,
     * so getAction returns null.
     */
    private MenuCommand(String key, int id, int priority, String taskName, String hint, String label, Runnable onSelect)
    {
        super (label, id, priority);
        this.key    = key;
        this.label  = taskName;
        this.hint   = hint;
        this.action = null;
    }

    public MenuCommand (String key, int id, int priority, String taskName, String hint, String label)
    {
        this (key, id, priority, taskName, hint, label, null);
    }

    /**
     * shortLabel becomes the Command's own text and label is what getLabel returns. The key and
     * hint stay null.
     */
    public MenuCommand (String label, String shortLabel, int id, int priority) 
    {
        this (null, id, priority, label, null, shortLabel, null);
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
