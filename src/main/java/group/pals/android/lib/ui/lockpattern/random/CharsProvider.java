package group.pals.android.lib.ui.lockpattern.random;

/**
 * Random chars provider
 * 
 */
public interface CharsProvider {

	/**
	 * Gets characters
	 * 
	 * @return characters
	 */
	char[] get();

}
