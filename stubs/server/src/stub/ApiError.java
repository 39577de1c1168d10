// Stand-in of the school's web API: thrown by a handler to answer {"status":"error","message":...} (HTTP 200 unless given).
package stub;

public final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public final int httpCode;

    public ApiError(String message) { this(200, message); }

    public ApiError(int httpCode, String message) {
        super(message);
        this.httpCode = httpCode;
    }
}
