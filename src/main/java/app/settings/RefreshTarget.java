package app.settings;

/**
 * A view of a watch list that ChartSettings keeps bound to its group.
 */
public interface RefreshTarget {
}
