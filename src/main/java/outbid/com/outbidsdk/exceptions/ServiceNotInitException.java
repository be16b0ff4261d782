package outbid.com.outbidsdk.exceptions;

/**
 * Represents a service that was used before being initialized
 */
public class ServiceNotInitException extends Exception {
    public ServiceNotInitException(String message){
        super(message);
    }

    /**
     * Returns only the message, without the class name, so logs show just the text; this is null
     * if the exception was built with null.
     */
    @Override
    public String toString() {
        return super.getMessage();
    }
}
