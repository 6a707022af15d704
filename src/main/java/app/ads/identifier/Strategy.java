/*
 * Empty marker type, implemented by DefaultStrategy and held by Compat.
 */
package app.ads.identifier;

public interface Strategy
{
}
