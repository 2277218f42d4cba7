package properties.utilities;

public class Util {

	/**
	 * Indica si el texto es un numero entero
	 * @param text
	 * @return
	 */
	public static boolean isNumber(String text) {
		try {
			Long.parseLong(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
