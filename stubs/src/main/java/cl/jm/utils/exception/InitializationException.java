/*
 * Stand-in for cl.jm.utils.exception.InitializationException, from the maker's own utility library,
 * which no registry serves: only the members this project calls (see README.md).
 */
package cl.jm.utils.exception;

public class InitializationException extends Exception {

	public InitializationException(String error, Throwable cause) {
		super(error, cause);
	}

}
