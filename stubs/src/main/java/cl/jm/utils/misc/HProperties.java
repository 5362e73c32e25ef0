/*
 * Stand-in for cl.jm.utils.misc.HProperties, from the maker's own utility library,
 * which no registry serves: only the members this project calls (see README.md).
 */
package cl.jm.utils.misc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HProperties extends Properties {

	public static HProperties loadProperties(String file) throws IOException {
		HProperties props = new HProperties();
		try(InputStream in = new FileInputStream(file)){
			props.load(in);
		}
		return props;
	}

	// Throws NumberFormatException when the value is missing or not a number
	public Integer getInteger(String key) {
		return Integer.valueOf(getProperty(key));
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getProperty(key));
	}

}
