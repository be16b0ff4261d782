package outbid.com.outbidsdk.exceptions;

/**
 * Represents a fail that occurred while trying to receive the ad bid
 */
public class MalformedBidException extends Exception {
    public MalformedBidException(String message){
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
