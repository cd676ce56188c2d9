/*
 * Wraps an optional Callback so that HovrClient's progress display is shown on start and hidden on
 * finish or error.
 */
package unnamed;

final class ChainedListener implements Callback
{
    private final HovrClient  model;
    private final Callback   callback;

    public ChainedListener (HovrClient model, Callback callback)
    {
    	this.model       = model;
    	this.callback    = callback;
    }

    public final void onFinish()
    {
    	model.hideProgress();
    	if (callback != null) callback.onFinish();
    }
    
    public final void onError (Exception ex)
    {
        model.hideProgress();
        if (callback != null)
        {
        	callback.onError (ex);
        }
        else
        {
            // With no inner callback, errors are shown through the model so they are never
            // silently lost.
            model.showError (ex);
        }
    }

    public final void onStart()
    {
    	model.showProgress();
        if (callback != null) callback.onStart();
    }
}
