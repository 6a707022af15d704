/*
 * A Strategy with no behaviour, which Compat uses as its starting strategy.
 */
package app.ads.identifier;

final class DefaultStrategy implements Strategy {
    public DefaultStrategy() {
    }
}
