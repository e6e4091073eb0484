package rs.lib.mp;

/**
 Exception class for containing a reason of the error
 */
public class RsError extends Exception {
	public static final Companion Companion = new Companion();
	/**
	 Is used to identify error cause
	 */
	private String id;
	/**
	 Error message.
	 */
	private String errorMessage;
	/**
	 Error message. Internal. To be shown in logs.
	 */
	private String internalMessage;
	/**
	 Constructor stack.
	 */
	public Exception constructionStack;

	/**
	 * Constructor.
	 */
	public RsError(RsError error) {
		// The copy keeps the source cause, but construction stack is not copied and stays null.
		super(error.getCause());
		copyFrom(error);
	}

    public static final class Companion {
        private Companion() {
        }
    }

	public Exception getConstructionStack() {
		return constructionStack;
	}

	public String getId() {
		return id;
	}

	public String getInternalMessage() {
		return internalMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Copies only id and the two messages; the cause and construction stack are left as they are.
	 */
	public void copyFrom(RsError error) {
		id = error.id;
		errorMessage = error.errorMessage;
		internalMessage = error.internalMessage;
	}

	public void setConstructionStack(Exception value) {
		this.constructionStack = value;
	}

	public void setInternalMessage(String value) {
		this.internalMessage = value;
	}

	public String toString() {
		// The trailing quote has no opening partner in the output.
		String result = "id=" + id + ", message=" + errorMessage + "\"";
		if (internalMessage != null) {
			result += "\ninternal...\n" + internalMessage;
		}
		return result;
	}

	/**
	 * Constructor
	 */
	public RsError(String id, String internalMessage) {
		this(id, (String) null, internalMessage);
	}

	/**
	 * Constructor.
	 */
	public RsError(String id, String errorMessage, String message) {
		// Delegates with errorMessage in the third slot, then overwrites internalMessage with the
		// last argument.
		this(id, (Exception)null, errorMessage);
		internalMessage = message;
	}

	/**
	 * Constructor.
	 */
	public RsError(Exception e, String errorMessage) {
		this("error", e, errorMessage);
	}

	/**
	 * Constructor. Creates an error with a cause exception
	 */
	public RsError(String id, Exception exception, String errorMessage) {
		super(exception);
		this.id = id;
		this.errorMessage = errorMessage;
		// Captures where this error was created, separately from the cause's own stack.
		setConstructionStack(new Exception());
	}

}
