package no.melmeren.aldente.ivar.dontdoit.model;

/**
 * Thrown by Game when its textures cannot be found or loaded, or when it is initialised twice.
 */
public class GameException extends RuntimeException {

    public GameException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying load failure as the cause.
     */
    public GameException(String message, Throwable cause) {
        super(message, cause);
    }
}
