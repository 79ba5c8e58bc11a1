// Stand-in for the SMS SDK (cn.smssdk, not served by any registry): only the members this app
// calls. The app registers no event handlers with it, so there is nothing to remove.
package cn.smssdk;

public class SMSSDK {

	/** Removes every registered event handler; this stand-in keeps none, so it does nothing. */
	public static void unregisterAllEventHandler() {
	}
}
