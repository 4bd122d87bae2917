package abc.xades.utils;

/**
 * The library's own exception: a message of its own, or another exception wrapped.
 */
public class GeneralException extends Exception {

	public GeneralException(String message) {
		super(message);
	}

	public GeneralException(Exception cause) {
		super(cause);
	}
}
