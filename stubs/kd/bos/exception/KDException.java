// Stand-in for the Cosmic platform's KDException: the platform's unchecked exception carrying an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(findCause(args), errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("bos.bizError", message);
    }

    private static Throwable findCause(Object[] args) {
        if (args != null) {
            for (Object a : args) {
                if (a instanceof Throwable) {
                    return (Throwable) a;
                }
            }
        }
        return null;
    }

    private static String format(ErrorCode code, Object[] args) {
        if (code == null) {
            return null;
        }
        String msg = code.getMessage();
        if (msg == null) {
            return code.getCode();
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Throwable ? ((Throwable) args[i]).getMessage() : args[i];
        }
        try {
            return String.format(msg, shown);
        } catch (RuntimeException e) {
            return msg;
        }
    }
}
