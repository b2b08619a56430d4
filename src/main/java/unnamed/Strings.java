/*
 * Fills strings with up to 20 lines from the resource /lang/ plus a two-letter locale, falling
 * back to /lang/en. CR, LF and CR LF each end a line.
 */
package unnamed;

import java.io.InputStream;

public class Strings {
	public static final String[] strings = new String[20];
	
	public static void loadStrings() {
		InputStream stream = null;
		// A locale such as sv-SE is cut to sv; a value of two characters or fewer is used as it
		// is.
		String lang = System.getProperty("microedition.locale");
		if (lang == null)
			lang = "en";
		else if (lang.length() > 2)
			lang = lang.substring(0, 2).toLowerCase();
		
		stream = (new Object()).getClass().getResourceAsStream("/lang/" + lang);
		if (stream == null)
			stream = (new Object()).getClass().getResourceAsStream("/lang/en");

		try {
			for (int i = 0; i < strings.length; ++i) {
				StringBuffer sb = new StringBuffer();
				int ch = stream.read();
				
				if (ch == 10) { // Skip line-feed associated with the carriage return.
					ch = stream.read();
				}
				
				while (ch != 13 && ch != 10 && ch != -1) {
					sb.append((char)ch);
					ch = stream.read();
				}
				
                // Once the stream ends, read returns -1 at once, so each remaining entry becomes
                // an empty string.
                strings[i] = sb.toString();
			}
		}
		catch (Exception e) {}
		finally {
			// If neither resource exists, stream is null: the first read throws and is swallowed,
			// and close fails quietly too.
			try { stream.close(); } catch (Exception e) {}
		}
	}
}
