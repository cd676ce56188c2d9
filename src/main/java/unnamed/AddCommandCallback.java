/*
 * A Callback that adds a stored Command to a HovrClient when a task finishes, and passes any error
 * to HovrClient.handleError.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class AddCommandCallback implements Callback
{
    private final HovrClient  model;
    private final Command command;

    public AddCommandCallback (HovrClient model, Command command)
    {
    	this.model = model;
    	this.command = command;
    }

    public final void onFinish()
    {
    	model.addCommand (command);
    }
    
    public final void onStart()
    {
        
    }
    
    public final void onError (Exception ex)
    {
    	model.handleError (ex);
    }
}
