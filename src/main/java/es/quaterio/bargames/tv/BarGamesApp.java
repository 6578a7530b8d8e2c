/*
 * Empty Application subclass that adds no state or startup behavior of its own.
 */
package es.quaterio.bargames.tv;

import android.app.Application;

public final class BarGamesApp extends Application {
}
