package yo.activity;

/**
 * The intent that started the main activity could not be understood.
 */
public class YoActivityInputException extends Exception {
    public YoActivityInputException(String message) {
        super(message);
    }
}
