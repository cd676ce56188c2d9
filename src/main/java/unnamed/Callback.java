/*
 * Hooks for the start, completion or failure of a background task.
 */
package unnamed;

interface Callback {
	void onStart();

	void onFinish();

	void onError(Exception ex);
}
