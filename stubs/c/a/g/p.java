package c.a.g;

/**
 * Stands in for the string-reply listener of the networking library: b(body) on success, a(error)
 * on failure.
 */
public interface p {
    void a(c.a.e.a_2 error);

    void b(String body);
}
