package c.a.e;

/**
 * Stands in for the error that the networking library reports for a failed request.
 */
public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
